/*
 * Switches power capping off with a single asynchronous command. The reply's outcome goes to
 * externalEventHandler: the error if there is one, otherwise null with no error.
 */
package calrevik;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.immlib.ImmCommandExecutor;

public class ImmRemoveNodePowerControlHandler extends IbmIMMHandleBase
{
	ImmCommandExecutor immCommandExecutor;
	ImmSetNodePowerControlHandler.SetPowerCapPhase phase;

	public ImmRemoveNodePowerControlHandler( NodeCommEventHandler nceh, CalreVikImpl node )
	{
		super( nceh, node );
		immCommandExecutor = node.immCommandExecutor;
	}
	
	public int start()
	{
		try
		{
			immCommandExecutor.enablePowerCap(this, false);
		}
		catch(Exception e)
		{
			externalEventHandler.handleEvent(null, e);
		}
		
		return 0;
	}
	
    @Override
    public int handleEvent(Object result, Throwable e)
    {
    	if(e!=null)
    	{
    		externalEventHandler.handleEvent(null, e);	    				
    	}
    	else
    	{
    		// The reply body is not inspected, so any reply that arrives without an error counts
    		// as success.
    		externalEventHandler.handleEvent(null, null);
    	}

    	return 0;
	}
}
