/*
 * A lazily created singleton that maps each module id and command id pair to one BaseEventHandler,
 * which the network handler uses to route decoded packets. Each pair is packed into one int key.
 * Every map access locks on the class object.
 */
package iron.im.sj.imcloud.handler;

import java.util.HashMap;
import java.util.Map;

// 业务模块回调类的调度控制类
public class ImEventHandlerManager {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile ImEventHandlerManager instance = null;

    private Map<Integer, BaseEventHandler> eventHandlerMap;

    private ImEventHandlerManager() {
        eventHandlerMap = new HashMap<Integer, BaseEventHandler>();
    }

    public static ImEventHandlerManager getInstance() {
        if (instance == null) {
            synchronized (ImEventHandlerManager.class) {
                if (instance == null) {
                    instance = new ImEventHandlerManager();
                }
            }
        }

        return instance;
    }

    /**
     * 订阅对应消息的事件回调.
     *
     * @param module_id -- 业务模块id.
     * @param command_id -- 操作命令id.
     * @param handler -- 消息回调对象.
     */
    public void add(int module_id, int command_id, BaseEventHandler handler) {
        // Removing first means a later add for the same pair replaces the earlier handler.
        this.remove(module_id, command_id);
        int index = this.genHandlerIndex(module_id, command_id);
        synchronized (ImEventHandlerManager.class) {
            this.eventHandlerMap.put(index, handler);
        }
    }

    /**
     * 删除对应消息的事件回调.
     * */
    public void remove(int module_id, int command_id) {
        int index = this.genHandlerIndex(module_id, command_id);
        synchronized (ImEventHandlerManager.class) {
            if (this.eventHandlerMap.containsKey(index)) {
                this.eventHandlerMap.remove(index);
            }
        }
    }

    /**
     * 获取对应消息的事件回调
     * */
    public BaseEventHandler get(int module_id, int command_id) {
        BaseEventHandler handler = null;
        int index = this.genHandlerIndex(module_id, command_id);
        synchronized (ImEventHandlerManager.class) {
            // Returns null when no handler is registered for the pair.
            if (this.eventHandlerMap.containsKey(index)) {
                handler = this.eventHandlerMap.get(index);
            }
        }

        return handler;
    }

    private int genHandlerIndex(int module_id, int command_id) {
        // The module id goes into the upper 16 bits, so module 3 with command 5 gives 0x30005 =
        // 196613. Keys stay distinct only while command ids fit in 0..65535.
        return (module_id << 16) | command_id;
    }
}
