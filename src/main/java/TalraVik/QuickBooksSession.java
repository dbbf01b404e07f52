/*
 * Runs requests against a ResourceConnection opened from a URL, as a nested sub-request of a
 * parent request. The constructor parses the URL into params and connectionArgs and opens the
 * connection. execute takes the parent context's items and listener and builds a sub-request with
 * this session as its listener. The sub-request then runs on the connection. Each response comes
 * back through notifyListeners, which forwards it to the parent listener and buffers copies that
 * execute replays afterwards.
 */
package TalraVik;

import java.io.OutputStream;
import java.util.Vector;

import belvomex.quickbooks.RSBException;

public class QuickBooksSession implements Executable, SessionListener {
	
	/**
	 * Filled by ConnectionUrlParser.parse: index 0 names what to open, and index 1, when non-null,
	 * replaces the shared connection string in execute.
	 */
	private String[] connectionArgs = new String[2]; 
	protected ResourceConnection connection;
	protected Vector results = new Vector();
	protected PropertyBag params = new PropertyBag();
	private SessionListener parentListener = null;
	private RequestContext requestContext = null;
	private PropertyBag inputParams = null;
	private PropertyBag metaParams = null;
	private PropertyBag outputParams = null;
	private boolean failed = false;
	private String resourceUri = "";

	public QuickBooksSession(String url, String auth) throws RSBException {
		ConnectionUrlParser.parse(url, params, connectionArgs);
		connection = new ResourceConnection(connectionArgs[0], auth);
		connection.open();
	}

	public QuickBooksSession(String url) throws RSBException {
		boolean usingResource = false;

		if (url.startsWith("resource://")) {
			resourceUri = url.substring("resource://".length());
			usingResource = true;			
		} else if (url.startsWith("jar://")) {
			resourceUri = url.substring("jar://".length());
			usingResource = true;
		} else {
			resourceUri = url;
		}

		ConnectionUrlParser.parse(resourceUri, params, connectionArgs);
		
		if (!usingResource) {
			connection = new ResourceConnection(connectionArgs[0]);
			connection.open();
		} else {
			// resource and jar urls are loaded from the class path
			connection = new ResourceConnection(null);			
			connection.openResource(null, connectionArgs[0], ConnectionUrlParser.readResource(connectionArgs[0]), null, null);			
		}			
	}

	public void reloadResource(String r) {
		// Replaces params with a fresh bag so values from the previous parse do not survive;
		// connectionArgs stay unchanged because null is passed for them.
		params = new PropertyBag(); // flush old reference
		String p = resourceUri + r;
		ConnectionUrlParser.parse(p, params, null);
	}

	public void execute(RequestContext context, boolean hasStreams) throws RSBException {
		// chain input, outputs, and callbacks to current request's
		OutputStream outputStream = null;
		OutputStream hexStream = null;
		// These fields are read later by notifyListeners, so execute must set them before any
		// callback arrives; each call overwrites them.
		outputParams = context.getOutputItem();
		inputParams = context.getInputParameters();
		parentListener = context.getListener();
		metaParams = context.getCurrentItem();
		requestContext = context;
		
		// Pushed before the sub-request runs and popped in the finally block, so the stack stays
		// balanced even when run throws.
		requestContext.shared.engineStack.push(connection.engine);
		if (hasStreams) {
			outputStream = context.outputStream;
			hexStream = context.getSecondStream();
		}
		RequestContext inner = requestContext.createSubRequest(this, outputStream, hexStream);
		inner.shared = requestContext.shared;
		
		inner.items.put("_meta", metaParams);
		for (int i = 0; i < inner.shared.providerKeys.size(); i++) {
			// share all provider specific keys
			String k = (String)requestContext.shared.providerKeys.get(i);
			if (requestContext.items.get(k) != null) {
				inner.items.put(k, requestContext.items.get(k));
			}
		}

		inner.complete();
		inner.setCurrentItem(metaParams);
	    
		if (connectionArgs[1] != null) {
			inner.shared.connectionString = connectionArgs[1];
		}
				
		// URL parameters are merged in before the caller's input parameters, and initialize runs
		// only after both are present.
		PropertyBag input = inner.getItem("_input");
		input.merge(params);
		input.merge(inputParams);
		inner.initialize();

		// forward to sub-request
		inner.properties = context.properties;
		results = new Vector();
		failed = false;
		
		try {
			connection.run(inner);
			// Responses buffered by notifyListeners during the run are replayed to the parent
			// context here.
			if (results != null && results.size() > 0) connection.engine.getState().sendResults(context, results);
		} finally {
			// notifyListeners sets failed once any response is forwarded, and it is cleared at the start of each execute.
			// When this run forwarded a response, execute completes the parent request here.
			if (failed) requestContext.complete();
			requestContext.shared.engineStack.pop();
			if (hasStreams) {
				context.outputStream = inner.outputStream;
				context.setSecondStream(inner.getSecondStream());
			}
		}
	}
	
	public void notifyListeners(RequestContext context, PropertyBag response) throws RSBException {
		// The response is copied into the parent's output item and forwarded with the parent
		// request context, not the sub-request passed in.
		outputParams.setName((String)null);
		outputParams.copyFrom(response, false);		
		PropertyBag input = context.getDecodedItem();
		PropertyBag context_input = context.getCurrentItem();
		if (input != context_input) {
			input.merge(context_input);
		}
		requestContext.setCurrentItem(input);
		failed = true;
		parentListener.notifyListeners(requestContext, outputParams);
		outputParams.setName((String)null);
		
		// keep copies of the responses while the engine state is buffering
   	if (connection.engine != null && connection.engine.getState() != null) {
      ListenerState bs = connection.engine.getState();
      if (!bs.isFinished() && bs.buffered) {
     		// While the engine state is buffered and not finished, the first entry is a copy of
     		// the meta item, followed by a copy of each response; execute passes this list to
     		// sendResults.
     		if (results.size() == 0) results.add(PropertyBag.copy(metaParams, false));
     		results.add(PropertyBag.copy(response, false));
     	}
    }
	}	
	
	public ResultCursor getOutput(RequestContext context) throws RSBException {
		return connection.engine.getResultCursor();
	}
}
