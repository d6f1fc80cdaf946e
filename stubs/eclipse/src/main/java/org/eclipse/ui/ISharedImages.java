// Stand-in for the Eclipse workbench (the host program): a small working replacement written from this project's calls.
package org.eclipse.ui;

import org.eclipse.swt.graphics.Image;

public interface ISharedImages {
    String IMG_OBJ_FILE = "IMG_OBJ_FILE";
    String IMG_OBJ_FOLDER = "IMG_OBJ_FOLDER";
    String IMG_OBJ_ELEMENT = "IMG_OBJ_ELEMENTS";
    String IMG_OBJS_ERROR_TSK = "IMG_OBJS_ERROR_TSK";
    String IMG_TOOL_REDO = "IMG_TOOL_REDO";

    /**
     * Returns a 16 by 16 square in a color of its own for each key above, null for other keys.
     */
    Image getImage(String symbolicName);
}
