/*
 * Sweeps the local subnet by sending an HTTP GET to each candidate address on its own thread and
 * reporting every result back to MainActivity. doInBackground reads the device's own address and
 * prefix length, raises the prefix to MainActivity.minNetmaskValue when it is lower, and derives
 * the host range with IpCalc. It then uses the saved address list if one was given, or else builds
 * every address in that range. Each address that passes the filters, and that startScanningIP
 * allows, gets a probe whose JSON answer becomes a ShellyDevice or a failure callback, tagged with
 * the scanID stored before any thread starts. After all probes are started, one of two finish
 * callbacks is called.
 */
package cloud.elrarex.smartcontrol.discovery;

import android.os.AsyncTask;

import cloud.elrarex.applibrary.helpers.IpCalc;
import cloud.elrarex.applibrary.helpers.NetworkUtils;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.activities.MainActivity;
import cloud.elrarex.smartcontrol.shelly.ShellyDevice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class used for discovering devices in local network (AP) via full network scan.
 * Each address is probed with an HTTP request to its "/shelly" endpoint.
 * */
public class DiscoverNetScan extends AsyncTask<Long, Void, Void>
{

    /**
     * Milliseconds, used for both the connect and the read timeout of every probe, so one silent
     * address can hold its thread for about 5 s to connect plus up to 5 s per read.
     */
    public static final int discoveryTimeout = 5_000;

    /** Setting: the HTTP port each address is asked on (runs and tests point the sweep at stand-ins on loopback). */
    public static int devicePort = 80;
    /**
     * Every per-address callback reaches it from a worker thread, not from the UI thread.
     */
    private final MainActivity mActivity;

    // Array of saved IPs to scan
    private int[] ipList = new int[] {};

    // ID of the current discovery request
    private long scanID;


    /**
     * Constructor
     *
     * @param activity MainActivity
     */
    public DiscoverNetScan( MainActivity activity )
    {
        // Leaves ipList empty, so doInBackground builds the full range of the subnet.
        this.mActivity = activity;
    }


    /**
     * Constructor (ip addresses are passed directly)
     *
     * @param activity MainActivity
     * @param ipList   Array of ip addresses in android format
     */
    public DiscoverNetScan( MainActivity activity, int[] ipList )
    {
        this.mActivity = activity;
        // The array is kept as passed and is used only when it holds more than one entry; its
        // values must be ints as produced by NetworkUtils.ipAddressToInt.
        this.ipList = ipList;
    }


    @Override
    protected Void doInBackground( Long... scanIDs )
    {
        // Only the first ID is used, and calling with no argument throws; threads read this field
        // later, so it must be set before any of them start.
        this.scanID = scanIDs[ 0 ];

        String[] localIpData = NetworkUtils.getIPAddress( true ).split( "/" );

        final String localIpAddress = localIpData[ 0 ];

        Utils.logData( "localIpAddress data: " + Arrays.toString( localIpData ) );

        // With no prefix part no range can be computed, so the task ends without calling either
        // finish callback.
        if( localIpData.length < 2 )
        {
            return null;
        }

        // Cap the netmask if it is below the minimum value
        if( Integer.parseInt( localIpData[ 1 ] ) < MainActivity.minNetmaskValue )
        {
            Utils.logData( "NetMask is too low (" + localIpData[ 1 ] + "). Capping to " + MainActivity.minNetmaskValue );
            // A larger prefix means a smaller network: if the minimum were 24, a /16 would shrink
            // from 65534 hosts to 254.
            localIpData[ 1 ] = String.valueOf( MainActivity.minNetmaskValue );
        }

        IpCalc ipCalc = new IpCalc( localIpAddress, localIpData[ 1 ] );
        // The valid range comes back as "first-last" host addresses and is split on the dash.
        String[] ipRange = ipCalc.getValidIpRange().split( "-" );

        // These ints are compared with < and > in the filter below, so that check depends on their
        // ordering.
        int startAddress = NetworkUtils.ipAddressToInt( ipRange[ 0 ] );
        int endAddress = NetworkUtils.ipAddressToInt( ipRange[ 1 ] );

        int[] ipList;

        // Re-scan old IPs
        if( this.ipList.length > 1 )
        {
            Utils.logData( "USING SAVED IP LIST (" + this.ipList.length + ")" );

            ipList = this.ipList;
        }
        // New IP range
        else
        {
            Utils.logData( "Scanning " + ipCalc.getNumberOfHosts() + " addresses " + NetworkUtils.intToIPAddress( startAddress ).getHostAddress() + " ~ " + NetworkUtils.intToIPAddress( endAddress ).getHostAddress() );

            // A zero or negative host count would make the array below impossible, so the scan
            // stops here without a finish callback.
            if( ipCalc.getNumberOfHosts() <= 0 )
            {
                Utils.logData( "Negative netmask?!?!?11 " + ipCalc.getNumberOfHosts() );

                return null;
            }

            int[] ipListTemp = new int[ ipCalc.getNumberOfHosts() ];

            int i = 0;

            for( int address = startAddress; address <= endAddress; address++ )
            {
                ipListTemp[ i ] = address;

                i++;
            }

            ipList = ipListTemp;
        }

        // Counts only the addresses that pass every filter and actually get a probe thread.
        int requestsCreated = 0;

        for( int ip : ipList )
        {
            final String deviceIP = NetworkUtils.intToIPAddress( ip ).getHostAddress();

            if( deviceIP == null ) continue;

            // Skip devices, which IP ends with  ".255" or ".0"
            if( deviceIP.endsWith( ".255" ) || deviceIP.endsWith( ".0" ) ) continue;

            // Skip own app IP
            if( deviceIP.equals( localIpAddress ) ) continue;

            // Skip IP addresses not in defined range
            if( NetworkUtils.ipAddressToInt( deviceIP ) < startAddress || NetworkUtils.ipAddressToInt( deviceIP ) > endAddress ) continue;

            // A false answer vetoes the address, and no failure callback is sent for it.
            if( !mActivity.startScanningIP( deviceIP ) )
            {
                Utils.logData( "MainActivity forbid scanning " + deviceIP );

                continue;
            }

            // One unpooled thread per address, so a /24 starts up to 253 concurrent connections.
            new Thread()
            {

                @Override
                public void run()
                {
                    HttpURLConnection urlConnection = null;
                    try
                    {
                        // devicePort is read when each thread runs, so changing it mid-scan
                        // affects probes not yet started.
                        String urlString = "http://" + deviceIP + ":" + devicePort + "/shelly";

                        URL url = new URL( urlString );

                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestProperty( "User-Agent", "ShellyApp/1.53.27/0b75b7da@version_1.53.27/8830e47f" );
                        urlConnection.setRequestProperty( "Connection", "close" );
                        urlConnection.setConnectTimeout( discoveryTimeout );
                        urlConnection.setReadTimeout( discoveryTimeout );
                        urlConnection.setUseCaches( false );
                        urlConnection.connect();

                        // Bodies of non-2xx answers are read from the error stream, so an error
                        // page still reaches JSON parsing.
                        BufferedReader br = new BufferedReader( new InputStreamReader( urlConnection.getResponseCode() < 200 || urlConnection.getResponseCode() > 299 ? urlConnection.getErrorStream() : urlConnection.getInputStream() ) );
                        StringBuilder sb = new StringBuilder();
                        String line;

                        while( ( line = br.readLine() ) != null )
                        {
                            sb.append( line );
                        }
                        br.close();

                        JSONObject jsonObj = new JSONObject( sb.toString() );

                        // Accepts both answer shapes: one naming the device by "type", the other
                        // by "model".
                        if( jsonObj.has( "mac" ) && ( jsonObj.has( "type" ) || jsonObj.has( "model" ) ) )
                        {
                            ShellyDevice device = new ShellyDevice();
                            // Firmware falls back from "fw_ver" to "fw_id" to "fw", then to "N/A".
                            device.setFirmwareVersion( jsonObj.optString( "fw_ver", jsonObj.optString( "fw_id", jsonObj.optString( "fw", "N/A" ) ) ) );
                            device.setHostname( deviceIP );
                            device.setLocalIp( deviceIP );
                            device.setDiscoverable( jsonObj.optBoolean( "discoverable", true ) );
                            // "model" wins over "type" when both are present.
                            device.setType( jsonObj.optString( "model", jsonObj.optString( "type", "N/A" ) ) );
                            device.setMacAddress( jsonObj.optString( "mac" ) );

                            // An explicit "longid" of 1 means a long ID; without the key, the
                            // presence of "model" implies one.
                            if( jsonObj.has( "longid" ) )
                            {
                                device.setLongID( jsonObj.optInt( "longid", 0 ) == 1 );
                            }
                            else
                            {
                                device.setLongID( jsonObj.has( "model" ) );
                            }

                            // A positive "gen" is the generation; without it, reporting "model" marks
                            // generation 2, otherwise 1.
                            device.setGeneration( jsonObj.optInt( "gen" ) > 0 ? jsonObj.optInt( "gen" ) : jsonObj.has( "model" ) ? 2 : 1 );

                            // The ID is the lower-case MAC, or its last six digits for a short ID.
                            String mac = jsonObj.optString( "mac" ).toLowerCase();
                            // For a short ID, substring(6) drops the first six hex digits of a
                            // 12-digit MAC, e.g. "a4cf12abcdef" becomes "abcdef".
                            device.setId( device.toJson().optInt( "longid" ) == 1 ? mac : mac.substring( 6 ) );

                            mActivity.addNetScannedDevice( device, scanID );
                        }
                        else
                        {
                            // Not a Shelly device
                            mActivity.netScanDeviceFailed( deviceIP, scanID, true );
                        }
                    }
                    // Not a Shelly device (response is not valid JSON)
                    catch( JSONException e )
                    {
                        // Something answered but not with JSON, so the flag marks the address as
                        // reachable but not a device.
                        mActivity.netScanDeviceFailed( deviceIP, scanID, true );
                    }
                    // Device offline
                    catch( Exception e )
                    {
                        // Timeouts, refused connections and I/O errors land here and are reported
                        // with the flag false.
                        mActivity.netScanDeviceFailed( deviceIP, scanID, false );
                    }
                    finally
                    {
                        if( urlConnection != null )
                        {
                            // Runs on success and on every failure path, so the connection is
                            // released either way.
                            urlConnection.disconnect();
                        }
                    }
                }

            }.start();

            requestsCreated++;
        }

        Utils.logData( requestsCreated + " addresses scanned" );

        // Same more-than-one test as when the list was chosen; the callback fires once all probes
        // are started, while many may still be in flight.
        if( this.ipList.length > 1 )
        {
            mActivity.savedIPsNetScanFinished();
        }
        else
        {
            mActivity.fullNetScanFinished();
        }

        return null;
    }


}
