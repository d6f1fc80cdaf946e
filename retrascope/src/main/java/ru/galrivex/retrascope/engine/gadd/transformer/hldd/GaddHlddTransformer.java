/*
 * Turns a GADD model into an HLDD model by walking the control-flow graph it wraps with one of two
 * visitors, then running follow-up passes over the result. Command-line arguments, when present,
 * choose the visitor and switch on unused-variable deletion and use/def collection. The chosen
 * visitor builds the model. An unused-variable pass and a variable-analysis pass then walk that
 * same instance in turn. In formula-based mode, a second CFG walk hands the same instance to a
 * no-phase visitor before it is returned.
 */
package ru.galrivex.retrascope.engine.gadd.transformer.hldd;

import java.util.Map;

import org.apache.commons.cli.ParseException;

import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.Parameter;
import ru.galrivex.retrascope.engine.gadd.transformer.hldd.formula.NoPhaseGaddFormulaVisitor;
import ru.galrivex.retrascope.engine.gadd.transformer.hldd.formula.PhaseGaddFormulaVisitor;
import ru.galrivex.retrascope.model.basis.walker.ModelVisitor;
import ru.galrivex.retrascope.model.basis.walker.ModelWalker;
import ru.galrivex.retrascope.model.basis.walker.WalkerMode;
import ru.galrivex.retrascope.model.cfg.CfgDfsWalker;
import ru.galrivex.retrascope.model.cfg.CfgModel;
import ru.galrivex.retrascope.model.gadd.GaddModel;
import ru.galrivex.retrascope.model.hldd.HlddBuilder;
import ru.galrivex.retrascope.model.hldd.HlddModel;
import ru.galrivex.retrascope.model.hldd.HlddWalker;

/**
 * Module which constructs {@link HlddModel} from {@link GaddModel}.
 */
public class GaddHlddTransformer extends Engine
{
    public static final String ENGINE_ID = "gadd-hldd-transformer";

    public static final Parameter DELETE_UNUSED = new Parameter("delete-unused", false,
            "Delete the variables, that are never used");

    public static final Parameter FORMULA_BASED = new Parameter("formula-based", false,
            "Use formula-based visitor");

    public static final Parameter COLLECT_USEDEF = new Parameter("collect-usedef", false,
        "Collect variable defs/uses");

    public GaddHlddTransformer()
    {
        // Declares a GADD model as the required input and an HLDD model as the output, and
        // registers the three flags so the command-line parser recognises them.
        super(ENGINE_ID);
        addInputType(GaddModel.TYPE);
        setOutputType(HlddModel.TYPE);
        addParameter(DELETE_UNUSED);
        addParameter(FORMULA_BASED);
        addParameter(COLLECT_USEDEF);
    }

    @Override
    public Entity start(Map<EntityType, Entity> inputs)
    {
        Arguments arguments = getOptionalInputEntity(inputs, Arguments.class, Arguments.TYPE);

        // All flags default to off. They stay off when no arguments entity is supplied, and also
        // when parsing throws, since the exception is only printed.
        boolean deleteUnused = false;
        boolean formulaBased = false;
        boolean collectUsedef = false;

        try
        {
            if (arguments != null)
            {
                Arguments parsedArgs = parseCommandLine(arguments.getCommandLine());
                deleteUnused = parsedArgs.contains(DELETE_UNUSED);
                formulaBased = parsedArgs.contains(FORMULA_BASED);
                collectUsedef = parsedArgs.contains(COLLECT_USEDEF);
            }
        } catch (ParseException e)
        {
            e.printStackTrace();
        }


        GaddModel gaddModel = (GaddModel) inputs.get(GaddModel.TYPE);
        CfgModel cfgModel = gaddModel.getModel();
        ModelVisitor visitor = formulaBased ? new PhaseGaddFormulaVisitor(new HlddModel()) : new GaddHlddVisitor();

        // collect-usedef only reaches the formula-based visitor; with the default visitor it has
        // no effect.
        if (formulaBased)
            ((PhaseGaddFormulaVisitor)visitor).setCollectUseDef(collectUsedef);

        ModelWalker walker = new CfgDfsWalker(visitor, WalkerMode.DFS);
        walker.start(cfgModel);

        // Both visitor kinds are cast to HlddBuilder unconditionally, so each must implement it.
        // The model taken here is the instance every later pass works on and the one returned.
        HlddModel model = ((HlddBuilder) visitor).getModel();

        // first, we delete unused variables
        HlddUnusedVariableBackend unused = new HlddUnusedVariableBackend(deleteUnused);
        HlddWalker unusedWalker = new HlddWalker(unused);
        unusedWalker.start(model);

        // second, we retrieve all variables into a set
        HlddVariableAnalyzerBackend analyzer = new HlddVariableAnalyzerBackend();
        HlddWalker analyzerWalker = new HlddWalker(analyzer);
        analyzerWalker.start(model);

        // if it's necessary, we construct HLDDs without phases
        if (formulaBased)
        {
            // The no-phase visitor receives the already processed model and gets a fresh DFS walk
            // over the same CFG.
            ModelVisitor noPhaseVisitor = new NoPhaseGaddFormulaVisitor(model);
            ModelWalker noPhaseWalker = new CfgDfsWalker(noPhaseVisitor, WalkerMode.DFS);
            noPhaseWalker.start(cfgModel);
        }

        return model;
    }

}
