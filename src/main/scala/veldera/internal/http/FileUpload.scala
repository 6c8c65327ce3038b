/*
 * Walks each part of a multipart servlet request in order, using the Commons FileUpload streaming
 * iterator, and prints form fields with their values and file fields with their file names.
 */
package veldera.internal.http

import veldera.http._
import org.apache.commons.fileupload.util.Streams
import org.apache.commons.fileupload.servlet

object FileUpload {
  def upload(event: Event[_]) {
    // A request that is not multipart returns at once and prints nothing.
    if (!servlet.ServletFileUpload.isMultipartContent(event.httpRequest)) return
    
    val iter = (new servlet.ServletFileUpload()).getItemIterator(event.httpRequest)
    while (iter.hasNext()) {
      val item = iter.next()
      val name = item.getFieldName()
      val stream = item.openStream()
      
      if (item.isFormField()) {
        println("Form field " + name + " with value " + Streams.asString(stream) + " detected.")
      } else {
        println("File field " + name + " with file name " + item.getName() + " detected.")
      }
    }
  }
}
