/*
 * A lazily created singleton that groups Releasable objects under a key built from a Context's
 * identity hash, and releases a group when clearContext is called for that Context. It also holds
 * two ConfigItem values, "has_update" and "select_topics".
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import cn.fenbedex.corelib.core.ValueType;

//按 Context 管理需要释放的资源
public class ResourceRegistry {
    private int counter = 0;
    private HashMap<String, ArrayList<Releasable>> resourcesByContext;

    private ConfigItem hasUpdate = new ConfigItem(ValueType.BOOLEAN, "has_update", false);
    private ConfigItem selectTopics = new ConfigItem(ValueType.STRING, "select_topics", "");

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialisation makes that creation happen once.
     */
    private static final class InstanceHolder{
        static ResourceRegistry instance = new ResourceRegistry();
    }

    private ResourceRegistry(){
        resourcesByContext = new HashMap<>();
    }

    public static void clearContext(Context context){
        ResourceRegistry.getInstance().releaseResources(context);
    }

    private void releaseResources(Context context) {
        String key = contextKey(context);

        ArrayList<Releasable> resources = resourcesByContext.get(key);
        if(resources == null){
            return;
        }
        for(Releasable resource : resources){
            if (resource != null){
                resource.release();
            }
        }

        // Clearing after release keeps a later clearContext from releasing the same objects again.
        // The empty list stays under its key.
        resources.clear();
    }

    public String contextKey(Context context){
        // Keys come from identity, not equals, so only the same Context object maps back to its
        // group.
        return Integer.toHexString(System.identityHashCode(context));
    }

    public static ResourceRegistry getInstance(){
        return InstanceHolder.instance;
    }

    //资源注册
    public void registerResource(Context context, Releasable resource){
        String key = contextKey(context);
        ArrayList<Releasable> array = resourcesByContext.get(key);
        if(array == null){
            array = new ArrayList<Releasable>();
            resourcesByContext.put(key, array);
        }
        // A duplicate registration is ignored, judged by equals through contains.
        if(array.contains(resource)){
            return;
        }
        array.add(resource);
    }

    public void setHasUpdate(boolean hasUpdate){
        this.hasUpdate.setValue(hasUpdate);
    }

    public ConfigItem getSelectTopics(){
        return selectTopics;
    }
}
