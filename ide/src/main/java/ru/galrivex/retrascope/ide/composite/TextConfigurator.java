/*
 * Shows a parameter that takes a free-form argument as a label, a single-line text field and a
 * "..." button that appends chosen file paths to the field. The text is returned after the
 * parameter's flag. The button is a helper only, so the user can type or edit the value directly.
 */
package ru.galrivex.retrascope.ide.composite;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

import ru.galrivex.retrascope.basis.Parameter;
import ru.galrivex.retrascope.ide.util.TextUtils;

final class TextConfigurator extends ParameterConfigurator
{
	private Label label;
	private Text text;
	private Button button;
	
	TextConfigurator(Parameter parameter, Composite parent)
	{
		super(parameter, parent);
	}

	@Override
	protected void initialize()
	{
		final Parameter parameter = getParameter();
		final GridLayout layout = new GridLayout();

		// The three columns hold the fixed-width label, the stretching text field and the small
		// browse button, all in one row.
		layout.numColumns = 3;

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

		layoutData.widthHint = 100;

		layoutData.horizontalAlignment = SWT.LEFT;
		layoutData.grabExcessHorizontalSpace = false;

		layoutData.verticalAlignment = SWT.TOP;
		layoutData.grabExcessVerticalSpace = false;

		label.setLayoutData(layoutData);

		// Text
		text = new Text(this, SWT.SINGLE | SWT.BORDER);

		text.setToolTipText(parameter.getDescription());
		// When several parameter widgets are built, each one takes focus as it is created, so
		// focus ends on the last one that requests it.
		text.setFocus();

		layoutData = new GridData();

		layoutData.horizontalAlignment = SWT.FILL;
		layoutData.grabExcessHorizontalSpace = true;

		layoutData.verticalAlignment = SWT.TOP;
		layoutData.grabExcessVerticalSpace = false;

		text.setLayoutData(layoutData);
		
		// Button
		button = new Button(this, SWT.PUSH);
		button.setText("...");
		button.setToolTipText("Select files");

		layoutData = new GridData();

		layoutData.widthHint = 20;
		layoutData.heightHint = 20;

		layoutData.horizontalAlignment = SWT.RIGHT;
		layoutData.grabExcessHorizontalSpace = false;

		layoutData.verticalAlignment = SWT.TOP;
		layoutData.grabExcessVerticalSpace = false;

		button.setLayoutData(layoutData);
		
		button.addListener(SWT.Selection, new Listener()
		{
		    @Override
		    public void handleEvent(Event event)
		    {
		        // A cancelled dialog leaves the text as it is.
		        FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
		        // open returns null on cancel, and returning early keeps the field's current text.
		        if (fileDialog.open() == null)
		            return;
		        
		        // The chosen names are bare names, so each one is joined with the dialog's folder
		        // to build an absolute path.
		        String path = fileDialog.getFilterPath();
		        String[] names = fileDialog.getFileNames();
		        
                boolean delimiter = false;
		        StringBuilder builder = new StringBuilder();
		        
		        for (String name: names)
                {
		            File fullPath = new File(path, name);
		            
		            // Paths inside one selection are joined with the platform path separator. For
		            // example, folder /d with x and y gives "/d/x:/d/y" on a system whose
		            // separator is a colon.
		            if (delimiter)
		                builder.append(File.pathSeparator);
		            
                    delimiter = true;
		            
                    builder.append(fullPath.getAbsolutePath());
                }

		        // The local variable shadows the field, so the field is reached through
		        // TextConfigurator.this.
		        String text = TextConfigurator.this.text.getText();
		        
		        // A new selection is joined to earlier text with a space, not with the path
		        // separator. For example, existing text "a" and new selection "/d/x" give "a
		        // /d/x".
		        if (text.isEmpty())
		            TextConfigurator.this.text.setText(builder.toString());
		        else
		            TextConfigurator.this.text.setText(String.format("%s %s", text, builder.toString()));
		    }
		});
	}

	@Override
	public List<String> getArguments()
	{
		final String argument = text.getText();
		final Parameter parameter = getParameter();

		final List<String> arguments = new ArrayList<String>();

		// The whole field is passed on as one value after the flag and is not split. Blank text
		// emits nothing, so the parameter is left out.
		if (!argument.isEmpty())
		{
			arguments.add(String.format("--%s", parameter.getLongName()));
			arguments.add(argument);
		}

		return arguments;
	}
}
