/*
 * Builds the "Engine Parameters" group, creating one parameter widget per engine parameter, and
 * collects their arguments in display order. Each widget is stacked in a single column and
 * stretched to the group's width.
 */
package ru.galrivex.retrascope.ide.composite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.Parameter;

public final class EngineConfigurator extends Composite implements Configurator
{
    /**
     * Holds the child widgets in the order they were created, which is also the order their
     * arguments are emitted.
     */
    private List<ParameterConfigurator> configurators = new ArrayList<ParameterConfigurator>();

    public EngineConfigurator(Engine engine, Composite parent)
    {
        super(parent, SWT.NULL);

        FillLayout fillLayout = new FillLayout();

        fillLayout.marginHeight = 5;
        fillLayout.marginWidth = 5;

        setLayout(fillLayout);

        Group group = new Group(this, SWT.NULL);
        group.setText("Engine Parameters");

        GridLayout groupLayout = new GridLayout();

        groupLayout.numColumns = 1;

        groupLayout.marginLeft = 0;
        groupLayout.marginTop = 0;
        groupLayout.marginRight = 0;
        groupLayout.marginBottom = 0;

        groupLayout.horizontalSpacing = 1;
        groupLayout.verticalSpacing = 1;

        group.setLayout(groupLayout);

        // The extra "arguments" parameter is put ahead of the engine's own parameters, so its
        // widget is shown first and its output leads the argument list.
        List<Parameter> parameters = new ArrayList<Parameter>();
        parameters.add(new Parameter("arguments", true, "Engine arguments"));
        parameters.addAll(engine.getParameters().getParameters());

        for (Parameter parameter: parameters)
        {
            // The factory chooses the widget kind from the parameter's flags, so this loop does
            // not need to know which kind it gets.
            ParameterConfigurator configurator = ParameterConfigurator.create(parameter, group);
            GridData data = new GridData();

            // Horizontal FILL with grab lets each row stretch across the group, and TOP alignment
            // with no vertical grab keeps rows packed at the top.
            data.horizontalAlignment = SWT.FILL;
            data.grabExcessHorizontalSpace = true;

            data.verticalAlignment = SWT.TOP;
            data.grabExcessVerticalSpace = false;

            configurator.setLayoutData(data);

            configurators.add(configurator);
        }
    }
    
    /**
     * Concatenates each child's list without separators or checks. For example, a ticked check box
     * giving [--x] followed by a text row giving [--y, v] produces [--x, --y, v]; children that
     * return empty lists add nothing.
     */
    @Override
    public List<String> getArguments()
    {
        List<String> arguments = new ArrayList<String>();

        for (Configurator configurator: configurators)
            arguments.addAll(configurator.getArguments());

        return arguments;
    }
}
