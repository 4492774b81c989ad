package air.net.mediayou.AirMusicControlApp;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import app2.AppSettings;

import org.json.JSONObject;

/**
 * Advertiser/Discoverer class which uses NsdManager
 */
class NsdDiscovery {

    private final String marker = "##NSD";

    /**
     * The last resolved service
     */
    private NsdServiceInfo resolvedService = null;

    /**
     * The service name associated with this device
     */
    private String serviceNameTag = "CCai6fu6g4c4ZZ";

    /**
     * The name under which this device's service was registered
     */
    private String registeredServiceName = null;

    /**
     * The initialised NSD manager
     */
    private final NsdManager nsdManager;

    /**
     * Used to resolve discovered services
     */
    private NsdManager.ResolveListener resolveListener;

    /**
     * Used to discover relevant services
     */
    private NsdManager.DiscoveryListener discoveryListener;

    /**
     * Used to register this service
     */
    private NsdManager.RegistrationListener registrationListener;

    /**
     * Create an instance, initialising NSD
     *
     * @param context The associated context
     */
    NsdDiscovery(Context context) {
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    /**
     * Kick off the discovery process
     */
    private void startDiscovery() {
        // Uses the same type that registerService advertises; onServiceFound filters on this exact
        // string.
        nsdManager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    private void createDiscoveryListener() {
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                try {
                    nsdManager.stopServiceDiscovery(this);
                } catch (IllegalArgumentException e) {
                }
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                nsdManager.stopServiceDiscovery(this);
            }

            @Override
            public void onDiscoveryStarted(String s) {
            }

            @Override
            public void onDiscoveryStopped(String s) {
            }


            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                try {
                    String serviceName = serviceInfo.getServiceName();
                    String servicetype = serviceInfo.getServiceType();
                    // Only peers of this app are resolved: the name must contain the tag but not
                    // equal it. This skips this device's own registration, whose name is exactly
                    // the tag, or the name stored by onServiceRegistered.
                    if (servicetype.equals("_http._tcp.") && !serviceName.equals(serviceNameTag) && !serviceName.equals(registeredServiceName) && serviceName.contains(serviceNameTag)) {
                        createResolveListener();
                        nsdManager.resolveService(serviceInfo, resolveListener);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                // Compared by reference, so only the exact object last stored by onServiceResolved
                // clears it.
                if (resolvedService == serviceInfo) {
                    resolvedService = null;
                }
            }

        };
    }

    private void createRegistrationListener() {
        registrationListener = new NsdManager.RegistrationListener() {

            @Override
            public void onServiceRegistered(NsdServiceInfo NsdServiceInfo) {
                // Save the service name, the name could be changed based on service name conflict.
                registeredServiceName = NsdServiceInfo.getServiceName();
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo arg0, int arg1) {
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo arg0) {
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            }


        };
    }

    private void createResolveListener() {
        resolveListener = new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {

                try {
                    String serviceData = serviceInfo.toString();
                    String fullServiceName = serviceInfo.getServiceName();

                    // The tag must follow at least one character, because a name starting with it
                    // gives index 0. What is left after removing the tag becomes the display name,
                    // e.g. "Kitchen" followed by the tag gives "Kitchen".
                    if (fullServiceName.indexOf(serviceNameTag) > 0) {
                        String serviceName = fullServiceName.replace(serviceNameTag, "");
                        String serviceIP = serviceInfo.getHost().toString().replace("/", "");
                        int indexOfSp = serviceData.indexOf("SPGrp=1");
                        // Duplicates are found by a text search for the quoted IP in the whole
                        // list, so the device is skipped when any existing entry's text contains
                        // it as a whole quoted value.
                        if (!serviceName.equals("") && !AppSettings.foundDevices.toString().contains("\"" + serviceIP + "\"")){
                            JSONObject jo = new JSONObject();
                            jo.put("ip", serviceIP);
                            jo.put("name", serviceName);
                            jo.put("status", "NONE");

                            if (indexOfSp > 0) {
                                jo.put("sp", "Y");
                                // The text from "SPGrp=1" on is split at commas. The second and
                                // third pieces must each be a single key=value pair, e.g.
                                // "SPGrp=1,name=Den,id=4" gives sp_name "Den" and sp_id "4".
                                String[] spData = serviceData.substring(indexOfSp).split(",");
                                if (spData.length > 1) {
                                    String[] spName = spData[1].split("=");
                                    if (spName.length == 2) {
                                        jo.put("sp_name", spName[1]);
                                    }
                                }
                                if (spData.length > 2) {
                                    String[] spId = spData[2].split("=");
                                    if (spId.length == 2) {
                                        jo.put("sp_id", spId[1]);
                                    }
                                }
                            } else {
                                jo.put("sp", "N");
                            }
                            // Everything after "MAC=" up to the end of the service text is taken,
                            // then trimmed. A match at position 0 is ignored.
                            int indexMac = serviceData.indexOf("MAC=");
                            if(indexMac >0){
                                jo.put("mac_address",serviceData.substring(indexMac).replace("MAC=","").trim());
                            }
                            if (!AppSettings.foundDevices.toString().contains("\"" + serviceIP + "\"")) {
                                AppSettings.foundDevices.put(jo);
                            }
                        }
                    }
                    // Set for every resolved service, including ones not added to the list.
                    resolvedService = serviceInfo;
                }catch (Exception ex){
                }
            }
        };
    }

    /**
     * Stop the service discovery
     */
    private void stopDiscovery() {
        nsdManager.stopServiceDiscovery(discoveryListener);
    }

    /**
     * Used to initialise the listeners
     */
    void initListeners() {
        // Must run before registerService, which hands these listeners to NsdManager.
        this.createResolveListener();
        this.createDiscoveryListener();
        this.createRegistrationListener();
    }

    /**
     * Register this device on the network as an http service
     */
    void registerService(int port) {
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setPort(port);
        // Registered under the current tag. On a name conflict the system picks another name,
        // which onServiceRegistered stores separately.
        serviceInfo.setServiceName(serviceNameTag);
        serviceInfo.setServiceType("_http._tcp.");
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);

        // Discovery starts without waiting for registration to complete, so early results are
        // filtered against the tag alone, before registeredServiceName is known.
        startDiscovery();
    }

    public void shutdown() {
        try{
            // Exceptions from stopping or unregistering, such as for a listener that was never
            // registered, are ignored so shutdown always returns.
            if(nsdManager != null) {
                stopDiscovery();
                nsdManager.unregisterService(registrationListener);
            }
        }catch (Exception ex){

        }
    }
}
