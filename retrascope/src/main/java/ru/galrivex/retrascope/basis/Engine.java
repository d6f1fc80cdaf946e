package ru.galrivex.retrascope.basis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.ParseException;

import ru.galrivex.retrascope.Retrascope;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.util.Log;

/**
 * A named processing step: it declares the entity types it consumes, the one it produces and
 * its command-line parameters, and maps its inputs to one output entity.
 */
public abstract class Engine {
	private final String id;
	private final List<EntityType> inputTypes = new ArrayList<>();
	/**
	 * Stays null when the one-argument constructor is used and setOutputType is never called.
	 */
	private EntityType outputType;
	private final Parameters parameters = new Parameters();

	protected Engine(final String id) {
		this.id = id;
	}

	protected Engine(final String id, final EntityType inType, final EntityType outType) {
		this(id);
		addInputType(inType);
		setOutputType(outType);
	}

	public abstract Entity start(Map<EntityType, Entity> inputs);

	public String getId() {
		return id;
	}

	protected void addInputType(final EntityType type) {
		inputTypes.add(type);
	}

	public List<EntityType> getInputTypes() {
		// The live list is returned, so changes to it change the engine's declared inputs.
		return inputTypes;
	}

	protected void setOutputType(final EntityType type) {
		outputType = type;
	}

	public EntityType getOutputType() {
		return outputType;
	}

	protected void addParameter(final Parameter parameter) {
		parameters.add(parameter);
	}

	public Parameters getParameters() {
		return parameters;
	}

	/**
	 * Parses the tool's command line against every known option, this engine's included.
	 *
	 * @param commandLine the raw tokens.
	 * @return the parsed arguments.
	 * @throws ParseException if the command line is malformed.
	 */
	protected Arguments parseCommandLine(final String[] commandLine) throws ParseException {
		// Parsing uses the whole tool's option set, so an option that belongs to another engine is
		// accepted here. Commons CLI rejects a token matching no known option with a
		// ParseException.
		return new Arguments(commandLine, new DefaultParser().parse(Retrascope.getOptions(), commandLine));
	}

	public static <T extends Entity> T getInputEntity(final Map<EntityType, Entity> inputs,
			final Class<T> entityClass, final EntityType type) {
		final T entity = getOptionalInputEntity(inputs, entityClass, type);
		// An absent entity is an error here, unlike in getOptionalInputEntity.
		if (entity == null) {
			throw new RetrascopeException("Missing input entity of type %s", type);
		}
		return entity;
	}

	public static <T extends Entity> T getOptionalInputEntity(final Map<EntityType, Entity> inputs,
			final Class<T> entityClass, final EntityType type) {
		final Entity entity = inputs.get(type);
		// A present entity of the wrong class fails rather than reading as absent, so "missing"
		// and "mistyped" stay distinct.
		if (entity != null && !entityClass.isInstance(entity)) {
			throw new RetrascopeException("Input entity of type %s is a %s, not a %s", type,
					entity.getClass().getSimpleName(), entityClass.getSimpleName());
		}
		// Class.cast passes null through, so an absent entity yields null.
		return entityClass.cast(entity);
	}

	/**
	 * Reports the progress of this engine, in percent.
	 *
	 * @param percent the progress.
	 */
	public void setProgress(final int percent) {
		// Progress is only logged at debug level and is not range-checked.
		Log.debug("%s: %d%%", id, percent);
	}

	protected boolean isDebugMode() {
		return Log.isDebug();
	}

	protected void debugWrite(final String text) {
		if (isDebugMode()) {
			System.out.print(text);
		}
	}

	@Override
	public String toString() {
		return id;
	}
}
