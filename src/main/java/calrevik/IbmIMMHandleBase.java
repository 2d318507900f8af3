/*
 * Base for the command handlers: it keeps the caller's callback and the node, requires start() to
 * begin the work, and by default ignores incoming events.
 */
package calrevik;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

public abstract class IbmIMMHandleBase implements NodeCommEventHandler {
    protected NodeCommEventHandler externalEventHandler;
    protected CalreVikImpl node;

    public IbmIMMHandleBase(final NodeCommEventHandler callback, final CalreVikImpl node){
	this.externalEventHandler = callback;
	this.node = node;
    }

    public abstract int start();

    @Override
    public int handleEvent(Object result, Throwable e) {
	return 0;
    }
}
