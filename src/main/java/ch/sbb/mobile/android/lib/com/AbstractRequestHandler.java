package ch.sbb.mobile.android.lib.com;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is the super class of all handlers for requests.
 * 
 */
public abstract class AbstractRequestHandler extends DefaultHandler {
	
	/**
	 * This stack keeps references to all parents. The parent is
	 * always at the top.
	 */
	private final Stack<SimpleHandler> mHandlerStack = new Stack<SimpleHandler>();
	
	/**
	 * This stack keeps a boolean for each handler and tells whether a new
	 * handler was pushed in a particular handler.
	 */
	private final Stack<Boolean> mHandlerPushed = new Stack<Boolean>();
	
	/**
	 * Set when a handler was pushed during the current startElement call.
	 */
	private boolean mPushedNewHandler;
	
	/**
	 * The root handler is pushed here, so getRootHandler runs before any subclass constructor
	 * body; it must not rely on subclass fields.
	 */
	public AbstractRequestHandler() {
		mHandlerStack.push(getRootHandler());
	}
	
	/**
	 * This method has to return a the root handler.
	 * 
	 * @return	a handler-object which will become the root of the hierarchy.
	 * 			Mustn't be <code>null</code>.
	 */
	protected abstract SimpleHandler getRootHandler();

	/**
	 * Pushes a new {@link SimpleHandler} on the stack. Note that elements will be
	 * delegated at the very top of the stack.
	 *  
	 * @param handler	the {@link SimpleHandler} to push on the stack.
	 */
	public final void pushHandler(SimpleHandler handler) {
		mPushedNewHandler = true;
		mHandlerStack.push(handler);
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public final void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		
		// Reset before delegating, so that only a push made during this element counts.
		mPushedNewHandler = false;
		mHandlerStack.peek().startElement(localName, attributes);
		// One flag is pushed per element, even without a new handler, so endElement can pop it for
		// every element.
		mHandlerPushed.add(mPushedNewHandler);
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public final void characters(char[] ch, int start, int length)
			throws SAXException {
		
		mHandlerStack.peek().characters(ch, start, length);
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public final void endElement(String uri, String localName, String name)
			throws SAXException {
		
		// Only the element that pushed a handler pops it. Its parent is told after finished(), so
		// the child's results are complete by then.
		final boolean pushedNewHandler = mHandlerPushed.pop().booleanValue();
		if (pushedNewHandler) {
			
			final SimpleHandler mPopedHandler = mHandlerStack.pop();
			mPopedHandler.finished();
			
			mHandlerStack.peek().childHandlerFinished(localName, mPopedHandler);
		}
	}

}
