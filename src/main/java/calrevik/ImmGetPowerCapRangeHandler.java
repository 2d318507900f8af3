/*
 * Reads the power-cap range as a chain of asynchronous commands, each reply arriving back in
 * handleEvent. start queries the maximum. That reply sets maxPowerDraw and triggers a soft-minimum
 * query. If the soft minimum fails, the hard minimum is queried instead. getRangePhase records
 * which reply is expected, so it is set before each command goes out. The finished PowerDrawRange,
 * or the first error, is passed to externalEventHandler.
 */
package calrevik;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.immlib.ImmCommandExecutor;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class ImmGetPowerCapRangeHandler extends IbmIMMHandleBase
{
	enum GetRangePhase
	{
		GET_MAX,
		GET_SOFT_MIN,
		GET_MIN;
	}
	
	ImmCommandExecutor immCommandExecutor;
	int powerLimit;
	PowerDrawRange powerDrawRange;
	GetRangePhase getRangePhase;
	
	public ImmGetPowerCapRangeHandler(NodeCommEventHandler nceh, CalreVikImpl node)
	{
		super(nceh, node);
		immCommandExecutor = node.immCommandExecutor;
	}
	
	public int start()
	{
		try
		{
			powerDrawRange = new PowerDrawRange();
			// The phase is set before the command is sent, so handleEvent reads the right phase
			// when the reply comes in.
			getRangePhase = GetRangePhase.GET_MAX;
			immCommandExecutor.getPowerCapMax(this);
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
    	try
    	{
    		
	    	switch(getRangePhase)
	    	{
	    	case GET_MAX:
	    		{
	    			if(e!=null)
	    			{
	    				externalEventHandler.handleEvent(null, e);
	    				return 0;
	    			}
	    			
	    			IpmiPayloadResponse rspMsg = (IpmiPayloadResponse)result;
	            	rspMsg.verifySuccessfulCompletion();
	            	byte[] data = rspMsg.getAddData();
	            	
	            	if(data.length!=5){
	            		throw new PluginOperationFailedException("The response length of Get Power Max command is not right: " + data.length);
	            	}
	            	
	            	// Data bytes 3 (high) and 4 (low) form a 16-bit value, which is divided by 10
	            	// and then reduced by one. Example: bytes 0x0F, 0xA0 give 4000, so
	            	// maxPowerDraw is 399.
	            	int maxCap = (data[4] & 0xFF) | ((data[3] & 0xFF) << 8);
	            	powerDrawRange.maxPowerDraw = maxCap/10 - 1;
	            	
	            	getRangePhase = GetRangePhase.GET_SOFT_MIN;
	            	immCommandExecutor.getPowerCapSoftMin(this);
	    		}
	    		
    			break;
	    	case GET_SOFT_MIN:
	    		{
	    			// A non-success completion code is turned into an error here. It then takes
	    			// the same hard-minimum fallback as a transport error, instead of reaching the
	    			// outer catch.
	    			if(e==null)
	    			{
	    				try
	    				{
	    					((IpmiPayloadResponse)result).verifySuccessfulCompletion();
	    				}
	    				catch(PluginOperationFailedException e2)
	    				{
	    					e = e2;
	    				}
	    			}
	    			if(e!=null)
	    			{
	    				// Fall back to the hard minimum
	    				getRangePhase = GetRangePhase.GET_MIN;
	    				immCommandExecutor.getPowerCapMin(this);
	    				return 0;
	    			}
	    			
	    			IpmiPayloadResponse rspMsg = (IpmiPayloadResponse)result;
	            	byte[] data = rspMsg.getAddData();
	            	
	            	if(data.length!=5){
	            		throw new PluginOperationFailedException("The response length of Get Power Min command is not right: " + data.length);
	            	}
	            	
	            	int minCap = (data[4] & 0xFF) | ((data[3] & 0xFF) << 8);
	            	// Divided by 10, then one added. Example: a raw 1500 gives minPowerDraw 151.
	            	powerDrawRange.minPowerDraw = minCap/10 + 1;
	            	
	            	// Both bounds are now set, so the range is delivered and the chain ends.
	            	externalEventHandler.handleEvent(powerDrawRange, null);
	    		}
    			break;
	    	case GET_MIN:
	    		{
	    			// With no fallback left, an error in this last phase ends the chain.
	    			if(e!=null)
	    			{
	    				externalEventHandler.handleEvent(null, e);
	    				break;
	    			}
	    			
	    			IpmiPayloadResponse rspMsg = (IpmiPayloadResponse)result;
	            	rspMsg.verifySuccessfulCompletion();
	            	byte[] data = rspMsg.getAddData();
	            	
	            	if(data.length!=5){
	            		throw new PluginOperationFailedException("The response length of Get Power Min command is not right: " + data.length);
	            	}
	            	
	            	int minCap = (data[4] & 0xFF) | ((data[3] & 0xFF) << 8);
	            	powerDrawRange.minPowerDraw = minCap/10 + 1; 
	            	
	            	
	            	externalEventHandler.handleEvent(powerDrawRange, null);	    			
	            	break;
	    		}
    		default:
	    	}
    	}
    	catch(Exception e1)
    	{	
    		// A bad cast, a non-success completion, a wrong length or a failed send all end here,
    		// reported as null with the exception.
    		externalEventHandler.handleEvent(null, e1);
    	}
    	
    	return 0;
    }
}
