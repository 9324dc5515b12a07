/*
 * Provides a body tag that passes its evaluated body text through the assigned `ZaldenorServlet`'s
 * `encrypt` and writes only the result to the enclosing writer. Any exception is printed and
 * swallowed, so the page keeps rendering with no output for that tag.
 */
package zaldenor.servlet.jsp;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import zaldenor.servlet.ZaldenorServlet;

public class ZaldenorJspTag extends BodyTagSupport{

    private ZaldenorServlet xecobj;

    public int doAfterBody() throws JspException {

        JspWriter out = null;
        BodyContent content = null;

        try{
            content = getBodyContent();

            // `setXecobj` must have been called before the body ends; otherwise the call fails and
            // the body produces no output.
            String inText = content.getString();//strings to encrypt
            String encText = xecobj.encrypt(inText);

            out = getPreviousOut();
            out.print(encText);
        }catch(Exception e){
            e.printStackTrace();
        }
        finally{
            // The body is cleared whether or not encryption succeeded, so plain text never leaks
            // into the output.
            content.clearBody();
        }
        // Returning `SKIP_BODY` stops the body from being evaluated again.
        return (SKIP_BODY);
    }

    public ZaldenorServlet getXecobj() {
        return xecobj;
    }

    public void setXecobj(ZaldenorServlet xecobj) {
        this.xecobj = xecobj;
    }
}
