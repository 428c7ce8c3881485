/*
 * Serves GET and POST alike: copies the first value of each request parameter into a CParamSet on
 * a new ComActionForm, lets the subclass's executeLogic fill the form's data set, and prints that
 * data set's text as the response.
 */
package elvolio.jpattern.common.action;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import elvolio.jaf.common.CParamSet;
import elvolio.jaf.common.ILogger;
import elvolio.jpattern.common.actionform.ComActionForm;

/**
 * A servlet that hands the request parameters to executeLogic and writes the data set it leaves as text.
 */
public abstract class BaseAction extends HttpServlet implements ILogger
{
	public abstract void executeLogic(ComActionForm form) throws Exception;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		doPost(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Must run before getParameterMap, or the parameters are decoded without UTF-8.
		req.setCharacterEncoding("UTF-8");
		CParamSet paramset = new CParamSet();
		for (Map.Entry<String, String[]> param : req.getParameterMap().entrySet()) {
			paramset.setParam(param.getKey(), param.getValue()[0]);
		}
		ComActionForm form = new ComActionForm();
		form.setParamSet(paramset);
		try {
			executeLogic(form);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// A failure answers 500 with the exception message and writes no data set.
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			return;
		}
		resp.setContentType("text/plain; charset=UTF-8");
		// PrintWriter.print writes "null" when executeLogic left no data set.
		resp.getWriter().print(form.getDataset());
	}
}
