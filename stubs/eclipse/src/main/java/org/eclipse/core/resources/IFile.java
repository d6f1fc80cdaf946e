// Stand-in for the Eclipse workbench (the host program): a small working replacement written from this project's calls.
package org.eclipse.core.resources;

import java.net.URI;

/**
 * A file that the workbench created; here a plain file on disk.
 */
public interface IFile {
    URI getLocationURI();
}
