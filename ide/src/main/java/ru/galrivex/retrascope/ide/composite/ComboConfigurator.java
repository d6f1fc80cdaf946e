/*
 * Shows a parameter limited to predefined values as a label plus a read-only drop-down list in a
 * two-column row, and returns the chosen value after its flag. The widgets are built once in
 * initialize, which the base constructor calls, and getArguments only reads the current combo
 * text.
 */
package ru.galrivex.retrascope.ide.composite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import ru.galrivex.retrascope.basis.Parameter;
import ru.galrivex.retrascope.ide.util.TextUtils;

final class ComboConfigurator extends ParameterConfigurator
{
	private Label label;
	private Combo combo;
	
	ComboConfigurator(Parameter parameter, Composite parent)
	{
		super(parameter, parent);
	}

	@Override
	protected void initialize()
	{
		Parameter parameter = getParameter();
		GridLayout layout = new GridLayout();

		// Two columns hold the fixed-width label on the left and the stretching combo on the
		// right.
		layout.numColumns = 2;

		layout.marginLeft = 5;
		layout.marginTop = 5;
		layout.marginRight = 5;
		layout.marginBottom = 5;

		layout.horizontalSpacing = 1;
		layout.verticalSpacing = 1;

		setLayout(layout);
		
		// Label
		label = new Label(this, SWT.LEFT);
		label.setText(TextUtils.toGuiName(parameter.getLongName()));

     	label.setToolTipText(parameter.getDescription());

		GridData layoutData;

		layoutData = new GridData();

		// A fixed 100-pixel label width lines this combo up with the text rows, which use the same
		// hint.
		layoutData.widthHint = 100;

		layoutData.horizontalAlignment = SWT.LEFT;
		layoutData.grabExcessHorizontalSpace = false;

		layoutData.verticalAlignment = SWT.TOP;
		layoutData.grabExcessVerticalSpace = false;

		label.setLayoutData(layoutData);
		
		// READ_ONLY keeps the user from typing, so the text can only be one of the parameter's
		// values.
		combo = new Combo(this, SWT.READ_ONLY);
		for (String value: parameter.getValues())
		    combo.add(value);
	        
        // Selecting the first entry makes a value present from the start, so getArguments returns
        // the flag and value even if the user never opens the list.
        combo.select(0);

		combo.setToolTipText(parameter.getDescription());
		combo.setFocus();
		
		layoutData = new GridData();

		layoutData.horizontalAlignment = SWT.FILL;
		layoutData.grabExcessHorizontalSpace = true;

		layoutData.verticalAlignment = SWT.TOP;
		layoutData.grabExcessVerticalSpace = false;
		
		combo.setLayoutData(layoutData);
	}

	@Override
	public List<String> getArguments()
	{
		final String argument = combo.getText();
		final Parameter parameter = getParameter();

		final List<String> arguments = new ArrayList<String>();

		// The flag and value are added as two separate list items, for example [--mode, fast], and
		// both are dropped when the combo text is empty.
		if (!argument.isEmpty())
		{
			arguments.add(String.format("--%s", parameter.getLongName()));
			arguments.add(argument);
		}

		return arguments;
	}
}
