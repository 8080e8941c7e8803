package cloud.elrarex.smartcontrol.discovery;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.helpers.MDnsHelper;
import cloud.elrarex.smartcontrol.shelly.ShellyDevice;

import java.util.ArrayList;

/**
 * Class responsible to discovering the devices via mDNS protocol
 */
public class DiscoverMDNS extends AsyncTask
{

    /** Log tag */
    private static final String LOG_TAG = "DiscoverShellyAsync";

    /** List of the local ips */
    private ArrayList<String> listLocalIps;

    /** List of the found devices */
    private ArrayList<ShellyDevice> listDevicesFound;

    /** Current applications context */
    private Context context;


    /**
     * Constructor
     *
     * @param context current applications context
     */
    public DiscoverMDNS( Context context )
    {
        // The context must be an Activity, because doInBackground casts it to Activity for the
        // mDNS helper.
        this.context = context;
    }


    /**
     * AsyncTask, doInBackground() function
     *
     * @param voids Object[]
     *
     * @return null
     */
    @Override
    protected Object doInBackground( Object[] voids )
    {
        // Without a Wi-Fi connection no discovery is started and the task simply finishes.
        if( Utils.isConnectedToWifi( this.context ) )
        {
            MDnsHelper discovery = new MDnsHelper();
            discovery.init( (Activity) this.context );

            // A discovery failure is only printed, so the caller never learns of it.
            try
            {
                // Start the discovery service
                discovery.startDiscovery();
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }

        return null;
    }

}
