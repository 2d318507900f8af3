/*
 * Applies a power limit in two asynchronous steps. start sends the cap value taken from the
 * ControlPolicy. Once that reply passes its checks, handleEvent sends the enable-capping command.
 * The phase field tells handleEvent which reply it is handling. Success is reported as null with
 * no error; the first failure stops the chain and is passed on.
 */
package calrevik;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.immlib.ImmCommandExecutor;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class ImmSetNodePowerControlHandler extends IbmIMMHandleBase
{
	enum SetPowerCapPhase
	{
		SET_POWER_CAP,
		ENABLE_CAP;
	}
	
	ImmCommandExecutor immCommandExecutor;
	int powerLimit;
	
	SetPowerCapPhase phase;

	public ImmSetNodePowerControlHandler( NodeCommEventHandler nceh, CalreVikImpl node, ControlPolicy cp)
	{
		super( nceh, node );
		
		immCommandExecutor = node.immCommandExecutor;
		// The limit is copied at construction, so later changes to the policy do not affect this
		// handler.
		powerLimit = cp.getLimit();
    }
	
	public int start()
	{
		try
		{
			phase = SetPowerCapPhase.SET_POWER_CAP;
			immCommandExecutor.setPowerCap(this, powerLimit);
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
    		return 0;
    	}
    	
    	try
    	{
    		switch(phase)
    		{
    		case SET_POWER_CAP:
    		{
    			IpmiPayloadResponse rspMsg = (IpmiPayloadResponse)result;
            	rspMsg.verifySuccessfulCompletion();
            	byte[] data = rspMsg.getAddData();
            	
            	// If the set reply's length is wrong, the chain stops with an error and capping is
            	// never enabled.
            	if(data.length!=3){
            		throw new PluginOperationFailedException("The response length of Set Power Cap command is not right: " + data.length);
            	}
            	
            	phase = SetPowerCapPhase.ENABLE_CAP;
				immCommandExecutor.enablePowerCap(this, true);
				
				break;
    		}
    		
    		case ENABLE_CAP:
    		{
    			IpmiPayloadResponse rspMsg = (IpmiPayloadResponse)result;
            	rspMsg.verifySuccessfulCompletion();
            	byte[] data = rspMsg.getAddData();
            	
            	// The enable reply must also carry exactly three data bytes.
            	if(data.length!=3){
            		throw new PluginOperationFailedException("The response length of Set Power Cap command is not right: " + data.length);
            	}
            	
            	// Success is reported only after both replies pass their checks.
            	externalEventHandler.handleEvent(null, null);
            	
            	break;
    		}
    		}
    	}
    	catch(Exception e1)
    	{
    		externalEventHandler.handleEvent(null, e1);
    	}
    	
    	return 0;
	}
}
