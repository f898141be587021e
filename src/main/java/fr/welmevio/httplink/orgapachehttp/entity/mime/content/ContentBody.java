/*
 * Extends ContentDescriptor with a file name and writeTo, which streams the body and may throw
 * IOException.
 */
package fr.welmevio.httplink.orgapachehttp.entity.mime.content;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.ContentDescriptor;

public interface ContentBody extends ContentDescriptor
{
	public String getFilename();
	public void writeTo(OutputStream out) throws IOException;
}
