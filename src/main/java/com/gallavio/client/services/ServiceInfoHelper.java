package com.gallavio.client.services;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSyncSource;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Static predicates and loaders for the ServiceInfo objects held by the controller's service
 * store.
 */
public class ServiceInfoHelper {
    
    /**
     * Active means the service is ready and has at least one permission. Local-only does not
     * matter here.
     */
    public static boolean isActive(ServiceInfo service) {
        return service != null && service.isReady() && hasPermissions(service);
    }

    /**
     * Pending is the complement of available among non-local services: they lack any permission.
     */
    public static boolean isPending(ServiceInfo service) {
        return service != null && !service.isLocalOnly() && !hasPermissions(service);
    }

    public static boolean isAvailable(ServiceInfo service) {
        return service != null && !service.isLocalOnly() && hasPermissions(service);
    }
    
    /**
     * The null check is defensive, since getPermissions never returns null. Must not be passed a
     * null service.
     */
    public static boolean hasPermissions(ServiceInfo service) {
        Vector<String> permissions = service.getPermissions();
        return permissions != null && !permissions.isEmpty(); 
    }
        
    /**
     * Returns null when the controller has no service store or the key is not cached.
     */
    public static ServiceInfo findService(String serviceKey, Controller controller) {
        ExternalServiceStore store = controller.getServices();
        if (store != null) {
            return store.getCachedService(serviceKey);
        }
        return null;
    }

    /**
     * Keeps only services whose key appears among the origins of some sync source. A null load
     * gives an empty vector rather than null.
     */
    public static Vector<ServiceInfo> loadServices(Controller controller) {
        Vector<ServiceInfo> services = controller.getServices().loadServices();
        Vector<ServiceInfo> result = new Vector<>();
        if (services != null) {
            for (ServiceInfo service : services) {
                if (ServiceInfoHelper.isUsedBySource(service, controller)) {
                    result.add(service);
                }
            }
        }
        return result;
    }

    /**
     * Defers loading until subscription and runs it on the io scheduler.
     */
    public static Single<Vector<ServiceInfo>> loadServicesAsync(Controller controller) {
        return Single.fromCallable(() -> loadServices(controller))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Linear scan over all sync sources. It returns true on the first source that imports from
     * the service: the service key is among the origins of the source.
     */
    private static boolean isUsedBySource(ServiceInfo service, Controller controller) {
        Enumeration<BaseSyncSource> sources = controller.getContentStore().getSyncSources();
        while (sources.hasMoreElements()) {
            BaseSyncSource source = sources.nextElement();
            if (controller.getContentStore().getSourceById(source.getId()).getOrigins().contains(service.getServiceKey())) {
                return true; 
            }
        }
        return false;
    }
}
