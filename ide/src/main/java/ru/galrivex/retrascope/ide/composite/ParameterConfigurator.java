/*
 * Base class for a widget that edits a single parameter. A static factory chooses the concrete
 * widget, and the constructor stores the parameter before handing off to the subclass to build its
 * controls.
 */
package ru.galrivex.retrascope.ide.composite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import ru.galrivex.retrascope.basis.Parameter;

public abstract class ParameterConfigurator extends Composite implements Configurator
{
	public static ParameterConfigurator create(Parameter parameter, Composite parent)
	{
	    ParameterConfigurator configurator = null;
	    
	    // No argument gives a check box, a free-form argument gives a text field, and an argument
	    // with predefined values gives a drop-down.
	    if (!parameter.hasArgument())
	        configurator = new CheckConfigurator(parameter, parent);
 	    else if (!parameter.usesPredefinedValues())
	    	configurator = new TextConfigurator(parameter, parent);
 	    else
 	        configurator = new ComboConfigurator(parameter, parent);

		return configurator;
	}
	
	private Parameter parameter;

	protected ParameterConfigurator(Parameter parameter, Composite parent)
	{
		super(parent, SWT.NULL);

		this.parameter = parameter;
		// initialize runs inside this constructor, before subclass field initializers, so subclass
		// fields assigned there must not have initializers or those would reset them.
		initialize();
	}

	protected abstract void initialize();

	protected final Parameter getParameter()
	{
		return parameter;
	}
}
