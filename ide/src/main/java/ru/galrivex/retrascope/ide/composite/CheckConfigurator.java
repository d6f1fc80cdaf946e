/*
 * Shows a parameter that takes no argument as a single check box, labelled with its GUI name and
 * carrying the parameter description as tooltip, and turns a ticked box into the bare flag for
 * that parameter.
 */
package ru.galrivex.retrascope.ide.composite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import ru.galrivex.retrascope.basis.Parameter;
import ru.galrivex.retrascope.ide.util.TextUtils;

final class CheckConfigurator extends ParameterConfigurator
{
    private Button button;

    CheckConfigurator(Parameter parameter, Composite parent)
    {
        super(parameter, parent);
    }

    @Override
    protected void initialize()
    {
        GridLayout layout = new GridLayout();

        layout.numColumns = 1;

        layout.marginLeft = 5;
        layout.marginTop = 5;
        layout.marginRight = 5;
        layout.marginBottom = 5;

        layout.horizontalSpacing = 1;
        layout.verticalSpacing = 1;

        setLayout(layout);

        final Parameter parameter = getParameter();

        // The check box is the only child, so the one-column layout just adds the 5-pixel margins
        // around it.
        button = new Button(this, SWT.CHECK);
        button.setText(TextUtils.toGuiName(parameter.getLongName()));

        button.setToolTipText(parameter.getDescription());
    }

    @Override
    public List<String> getArguments()
    {
        final Parameter parameter = getParameter();
        final List<String> arguments = new ArrayList<String>();

        // An unticked box yields an empty list, so the flag is left out entirely; for a parameter
        // whose long name is verbose, a ticked box yields [--verbose].
        if (button.getSelection())
            arguments.add(String.format("--%s", parameter.getLongName()));

        return arguments;
    }
}
