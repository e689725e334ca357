/*
 * Queries Wear OS devices linked to the phone through the Google Play services Wearable API. Both
 * queries block the calling thread with Tasks.await, which throws IllegalStateException on the
 * main thread, so callers need a background thread. Failures are logged and turned into an empty
 * list or false instead of being thrown.
 */
package app.contacts;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class WearHelper {

    private final Context context;

    public WearHelper(Context context){
        this(context, null);
    }

    /**
     * Returns an empty ArrayList on any failure. A message containing the Wearable-API-unavailable
     * text is logged as info; other failures, and those without a message, are logged as errors
     * with a stack trace.
     */
    public List getConnectedNodes() {
        Task<List<Node>> wearableList = Wearable.getNodeClient(context).getConnectedNodes();

        List<Node> nodeList;
        try {
            nodeList = Tasks.await(wearableList);
        } catch (Exception e) {
            if (e.getMessage() == null){
                Logger.error("COLWear", "Can't get nodes!");
                Logger.error("COLWear", Log.getStackTraceString(e));
            }
            else if (e.getMessage().contains("API: Wearable.API is not available on this device")){
                Logger.info("COLWear", "API: Wearable.API is not available on this device!");
            }
            else {
                Logger.error("COLWear", "Can't get nodes!");
                Logger.error("COLWear", Log.getStackTraceString(e));
            }
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for code further up the stack.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return new ArrayList();
        }
        if (nodeList.isEmpty()) {
            Logger.info("COLWear", "No WearOS watch connected.");
        }
        return nodeList;
    }


    public WearHelper(Context context, WearListener listener){
        this.context = context;
    }

    public boolean isWearAppInstalled() {
        // Must match the capability name the watch app advertises; FILTER_REACHABLE counts only
        // nodes that can currently be reached.
        String APP_CAPABILITY_NAME = "COLReminderWearApp";
        Task<CapabilityInfo> capabilityInfo = Wearable.getCapabilityClient(context)
                .getCapability(APP_CAPABILITY_NAME, CapabilityClient.FILTER_REACHABLE);
        try{
            if (Tasks.await(capabilityInfo).getNodes().isEmpty()) {
                Logger.info("COLWear", "Wear App is not installed on SmartWatch.");
                return false;
            }
            return true;
        }
        catch (ExecutionException e){
            Logger.info("COLWear", "Wear OS API is not available on this device.");
            return false;
        }
        catch (Exception e){
            Logger.error("COLWear", "Can't check if wear OS app is installed!");
            Logger.error("COLWear", Log.getStackTraceString(e));
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }


    public interface WearListener {

    }

}
