/*
 * Reacts to connectivity broadcasts by telling the selected game's screen controller whether the
 * network is up. It first walks the chain from the App singleton to its initializer, its
 * controller and the screen controller for the configured selected game. If any link is missing,
 * it is logged and the process is killed. When a connectivity manager is present, a connected
 * active network calls onNetConnected, and a disconnected or absent one calls onNetNotAvailable.
 * In debug mode the flags of every network are logged first.
 */
package ru.belnotra.atlas.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.util.Log;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppInitializer;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;

public class NetworkChangeReceiver extends BroadcastReceiver 
{
	private static final String TAG_LOG = "NetworkChangeReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Log.v(TAG_LOG, "onReceive");
		try
		{
			App app = App.i();
			
			if(app == null)
			{
				Log.v(TAG_LOG, "app == null");
				Process.killProcess(Process.myPid());
				return;
			}
			
			AppInitializer initializer = app.getAppInitializer();
			if(initializer == null)
			{
				Log.v(TAG_LOG, "initializer == null");
				Process.killProcess(Process.myPid());
				return;
			}
			
			Controller controller = initializer.getController();
			if(controller == null)
			{
				Log.v(TAG_LOG, "controller == null");
				Process.killProcess(Process.myPid());
				return;
			}
			
			int selGameId = controller.getConfiguration().getSelectedGame();

			GameScreenController gameScreenController = controller.getGameScreenController(selGameId);
			
			if(gameScreenController == null)
			{
				Log.v(TAG_LOG, "gameScreenController == null");
				Process.killProcess(Process.myPid());
				return;
			}
	
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        // Without a connectivity manager, neither callback fires.
	        if (cm == null) 
	        {
	            Log.e(TAG_LOG, "NetworkConnectivityReceiver: Connectivity Manager is null!");
	        } 
	        else 
	        {
	        	
	        	// The debug flag is read from the App instance again, which the check above
	        	// already found non-null.
	        	if(App.i().DEBUG)
	        	{
	        		NetworkInfo[] all = cm.getAllNetworkInfo();
		        	
		        	for (NetworkInfo network : all) 
		        	{
		        		Log.d(TAG_LOG, "NetworkConnectivityReceiver:  available="+(network.isAvailable() ? 1 : 0)+", connected="+(network.isConnected() ? 1 : 0)+
		        				", connectedOrConnecting="+(network.isConnectedOrConnecting() ? 1 : 0)+
		        				", failover="+(network.isFailover() ? 1 : 0)+", roaming="+(network.isRoaming() ? 1 : 0)+
		        				", networkName="+network.getTypeName());
		        	}
	        	}
	           
	            // Only the active network decides which callback runs; the debug listing above is
	            // just logged.
	            NetworkInfo network = cm.getActiveNetworkInfo();
	            
	            if(network != null) 
	            {
	            	if(network.isConnected()) 
	            	{
	                    gameScreenController.onNetConnected();
	            	} 
	            	else 
	            	{
	            		gameScreenController.onNetNotAvailable();
	            	}
	            } 
	            else 
	            {
                    gameScreenController.onNetNotAvailable();
	            }
	        }
			
		}
		catch(Throwable t)
		{
			Log.e(TAG_LOG, "NetworkChangeReceiver error", t);
		}
		
	}

}
