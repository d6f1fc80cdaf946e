// Stand-in for the Eclipse workbench (the host program): a small working replacement written from this project's calls.
package org.eclipse.ui;

import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.part.ViewPart;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One workbench with one window and one page on the default Display. Views are the
 * org.eclipse.ui.views entries of the plugin.xml files on the class path; each opens in a Shell.
 */
public final class PlatformUI {
    private static Host host;

    private PlatformUI() {
    }

    /**
     * Creates the workbench on the first call, whereas the real PlatformUI.getWorkbench throws
     * IllegalStateException when no workbench is running.
     */
    public static synchronized IWorkbench getWorkbench() {
        if (host == null)
            host = new Host();
        return host;
    }

    private static final class Host implements IWorkbench, IWorkbenchWindow, IWorkbenchPage, ISharedImages {
        private final Map<String, Element> views = new HashMap<>();
        private final Map<String, ViewPart> openViews = new HashMap<>();
        private final Map<String, Image> images = new HashMap<>();

        Host() {
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                for (Enumeration<URL> e = loader.getResources("plugin.xml"); e.hasMoreElements();) {
                    NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(e.nextElement().toString()).getElementsByTagName("view");
                    for (int i = 0; i < list.getLength(); i++) {
                        Element view = (Element) list.item(i);
                        views.put(view.getAttribute("id"), view);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot read plugin.xml", e);
            }
        }

        @Override
        public ISharedImages getSharedImages() {
            return this;
        }

        @Override
        public IWorkbenchWindow getActiveWorkbenchWindow() {
            return this;
        }

        @Override
        public IWorkbenchPage getActivePage() {
            return this;
        }

        @Override
        public ViewPart showView(String viewId, String secondaryId, int mode) {
            Element entry = views.get(viewId);
            if (entry == null)
                throw new IllegalArgumentException("no view " + viewId + " in plugin.xml");
            // A view without allowMultiple that is given a secondary id fails here with an
            // unchecked IllegalArgumentException, where the workbench's showView throws the
            // checked PartInitException.
            if (secondaryId != null && !"true".equals(entry.getAttribute("allowMultiple")))
                throw new IllegalArgumentException("view " + viewId + " does not allow multiple instances");

            String key = viewId + ":" + secondaryId;
            ViewPart view = openViews.get(key);
            if (view == null) {
                Shell shell = new Shell(Display.getDefault());
                shell.setText(entry.getAttribute("name").isEmpty() ? viewId : entry.getAttribute("name"));
                shell.setLayout(new FillLayout());
                shell.setSize(800, 600);
                try {
                    view = (ViewPart) Class.forName(entry.getAttribute("class"), true,
                        Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    shell.dispose();
                    throw new IllegalStateException("cannot create view " + viewId, e);
                }
                view.createPartControl(shell);
                shell.addDisposeListener(e -> openViews.remove(key));
                openViews.put(key, view);
                shell.open();
            }
            // Every mode opens the Shell, and only VIEW_ACTIVATE adds focus, whereas the
            // workbench's VIEW_CREATE creates a view without making it visible.
            if (mode == VIEW_ACTIVATE)
                view.setFocus();
            return view;
        }

        @Override
        public Image getImage(String symbolicName) {
            Image image = images.get(symbolicName);
            if (image == null) {
                Color color;
                switch (symbolicName) {
                case IMG_OBJ_FILE: color = new Color(255, 255, 255); break;
                case IMG_OBJ_FOLDER: color = new Color(230, 190, 60); break;
                case IMG_OBJ_ELEMENT: color = new Color(90, 120, 220); break;
                case IMG_OBJS_ERROR_TSK: color = new Color(220, 40, 40); break;
                case IMG_TOOL_REDO: color = new Color(40, 160, 60); break;
                default: return null;
                }
                image = new Image(Display.getDefault(), 16, 16);
                GC gc = new GC(image);
                gc.setBackground(color);
                gc.fillRectangle(2, 2, 12, 12);
                gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY));
                gc.drawRectangle(2, 2, 12, 12);
                gc.dispose();
                images.put(symbolicName, image);
            }
            return image;
        }
    }
}
