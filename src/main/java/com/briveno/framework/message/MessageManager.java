/*
 * Dispatches named messages by reflection to methods on registered objects. pretreatment scans a
 * class marked @MessageProcessor for its own @MessageAction methods and caches them by class name.
 * registerMessageProcessor must come after that scan and turns the cache into per-action receivers
 * bound to one object. sendMessage then calls every receiver of an action, either inline or posted
 * to the main thread or to a private background HandlerThread, according to the action's ui flag
 * and the calling thread. Both maps are guarded by mLock.
 */
package com.briveno.framework.message;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.briveno.framework.message.annotation.MessageAction;
import com.briveno.framework.message.annotation.MessageProcessor;
import com.briveno.framework.support.java.lang.SafetyRunnable;
import com.briveno.framework.support.os.Debug;
import com.briveno.framework.util.CollectionUtil;
import com.briveno.framework.util.ThreadUtil;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessageManager {
    private static final String TAG = MessageManager.class.getSimpleName();

    /**
     * Created eagerly when the class loads, which also starts its background thread.
     */
    private static MessageManager sInstance = new MessageManager();

    /**
     * Keyed by Class.getName(); registration looks up the object's runtime class, so a subclass
     * instance finds nothing unless the subclass itself was scanned.
     */
    private Map<String, List<MessageActionMethod>> mMessageActionMap = new HashMap<>();
    /**
     * Action name to receivers, one per object-and-method pair; an action's entry is removed once
     * unregistration empties its list.
     */
    private Map<String, List<MessageActionReceiver>> mMessageActionReceiverMap = new HashMap<>();

    /**
     * Guards both maps; handlers that sendMessage invokes inline run while this lock is held, so
     * other threads calling in wait for them.
     */
    private final Object mLock = new Object();

    private Handler mHandlerUI;
    private Handler mHandlerBackground;
    private HandlerThread mHandlerThread;

    /**
     * Pairs an annotation with the method it marks, cached per class.
     */
    private class MessageActionMethod {
        MessageAction action;
        Method method;

        public MessageActionMethod(MessageAction action, Method method) {
            this.action = action;
            this.method = method;
        }
    }

    /**
     * Binds one object to one method for dispatch; ui copies the annotation's flag at registration
     * time.
     */
    private class MessageActionReceiver {
        boolean ui;
        Method method;
        Object object;

        public MessageActionReceiver(Method method, Object object, boolean ui) {
            this.method = method;
            this.object = object;
            this.ui = ui;
        }
    }

    public static MessageManager getInstance() {
        return sInstance;
    }

    /**
     * Posted messages run on the main looper or on the HandlerThread started here; getLooper waits
     * until that thread has its looper ready.
     */
    public MessageManager() {
        mHandlerUI = new Handler(Looper.getMainLooper());
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandlerBackground = new Handler(mHandlerThread.getLooper());
    }

    public void pretreatment(Class<?> clazz) {
        try {
            MessageProcessor messageProcessor = clazz.getAnnotation(MessageProcessor.class);

            if (messageProcessor != null) {
                synchronized (mLock) {
                    String className = clazz.getName();
                    List<MessageActionMethod> messageActionMethodList = new ArrayList<>();

                    Method[] methods = clazz.getDeclaredMethods();
                    for (Method method : methods) {
                        MessageAction messageAction = method.getAnnotation(MessageAction.class);
                        if (messageAction != null) {
                            // Lets private handler methods be invoked later.
                            method.setAccessible(true);
                            MessageActionMethod messageActionMethod = new MessageActionMethod(messageAction, method);
                            messageActionMethodList.add(messageActionMethod);
                        }
                    }

                    if (!CollectionUtil.isEmpty(messageActionMethodList)) {
                        mMessageActionMap.put(className, messageActionMethodList);
                    } else if (Debug.enable()) {
                        Log.w(TAG, "not found any MessageAction @MessageProcessor " + className);
                    }
                }
            }
        } catch (Exception e) {
            if (Debug.enable()) {
                Log.w(TAG, "got an exception when pretreatment clazz " + clazz);
                e.printStackTrace();
            }
        }
    }

    public void printMessageActionMap() {
        synchronized (mLock) {
            int size = mMessageActionMap.size();
            Log.d("MessageActionMap", "size:" + size);
            Iterator<Map.Entry<String, List<MessageActionMethod>>> iterator = mMessageActionMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<MessageActionMethod>> entry = iterator.next();
                String key = entry.getKey();
                List<MessageActionMethod> values = entry.getValue();

                for (MessageActionMethod value : values) {
                    Log.d("MessageActionMap", String.format("%s : {Action[name:%s, ui:%s], Method[name:%s]",
                            key, value.action.name(), value.action.ui(), value.method.getName()));
                }
            }
        }
    }

    /**
     * Adds one receiver per cached method of the object's class. Registering the same object twice
     * adds duplicates, so each message then reaches it twice. If the class was never scanned, it
     * logs a warning and adds nothing.
     */
    public void registerMessageProcessor(Object object) {
        synchronized (mLock) {
            String className = object.getClass().getName();

            List<MessageActionMethod> messageActionMethods = mMessageActionMap.get(className);
            if (!CollectionUtil.isEmpty(messageActionMethods)) {
                for (MessageActionMethod messageActionMethod : messageActionMethods) {
                    MessageAction messageAction = messageActionMethod.action;
                    String action = messageAction.name();
                    boolean ui = messageAction.ui();
                    Method method = messageActionMethod.method;

                    MessageActionReceiver messageActionReceiver = new MessageActionReceiver(method, object, ui);

                    List<MessageActionReceiver> messageActionReceiverList = mMessageActionReceiverMap.get(action);
                    if (messageActionReceiverList == null) {
                        messageActionReceiverList = new ArrayList<>();
                        mMessageActionReceiverMap.put(action, messageActionReceiverList);
                    }

                    messageActionReceiverList.add(messageActionReceiver);
                }
            } else {
                Log.w(TAG, "there's not found any MessageActionMethod @Object " + object);
            }
        }
    }

    /**
     * For each action of the object's class, removes every receiver holding this exact instance,
     * compared by identity rather than equals.
     */
    public void unregisterMessageProcessor(Object object) {
        synchronized (mLock) {
            String className = object.getClass().getName();

            List<MessageActionMethod> messageActionMethods = mMessageActionMap.get(className);
            if (!CollectionUtil.isEmpty(messageActionMethods)) {
                for (MessageActionMethod messageActionMethod : messageActionMethods) {
                    MessageAction messageAction = messageActionMethod.action;
                    String action = messageAction.name();

                    List<MessageActionReceiver> messageActionReceiverList = mMessageActionReceiverMap.get(action);

                    if (CollectionUtil.isEmpty(messageActionReceiverList)) {
                        Log.w(TAG, "you may not registerMessageProcessor @Object " + object);
                        // Returns on the first action with no receivers, so later actions of the
                        // same class are not visited.
                        return;
                    }
                    // Walking backwards keeps the remaining indexes valid while removing.
                    for (int i = messageActionReceiverList.size() - 1; i >= 0; --i) {
                        if (messageActionReceiverList.get(i).object == object) {
                            messageActionReceiverList.remove(i);
                        }
                    }

                    if (messageActionReceiverList.size() <= 0) {
                        mMessageActionReceiverMap.remove(action);
                    }
                }
            } else {
                Log.w(TAG, "there's not found any MessageActionMethod @Object " + object);
            }
        }
    }

    /**
     * Counts receivers, not objects: one object with two methods for the same action counts as 2,
     * and an unknown action gives 0.
     */
    public int findMessageProcessorCount(String action) {
        synchronized (mLock) {
            List<MessageActionReceiver> messageActionReceiverList = mMessageActionReceiverMap.get(action);
            int count  = 0;
            if(!CollectionUtil.isEmpty(messageActionReceiverList)){
                count = messageActionReceiverList.size();
            }
            return count;
        }
    }

    /**
     * params goes to Method.invoke as the argument array, so its length and types must match each
     * handler's parameters; a mismatch throws and is caught per receiver.
     */
    public void sendMessage(String action, final Object... params) {
        synchronized (mLock) {
            List<MessageActionReceiver> messageActionReceiverList = mMessageActionReceiverMap.get(action);
            if (!CollectionUtil.isEmpty(messageActionReceiverList)) {
                // Iterates a copy because an inline handler runs under the same reentrant lock and
                // may register or unregister, which would change the live list mid-loop.
                for (final MessageActionReceiver messageActionReceiver : new ArrayList<>(messageActionReceiverList)) {
                    try {
                        if (messageActionReceiver.ui) {
                            // ui handlers run inline when already on the main thread and are
                            // otherwise posted to it; non-ui handlers run inline off the main
                            // thread and are posted to the background thread when sent from the
                            // main thread.
                            if (isUiThread()) {
                                messageActionReceiver.method.invoke(messageActionReceiver.object, params);
                            } else {
                                // Only a weak reference is captured. While registered the receiver
                                // stays held by the map, but after unregistration it may be
                                // collected before the post runs, and then the call is skipped.
                                final Reference<MessageActionReceiver> reference = new WeakReference<>(messageActionReceiver);
                                mHandlerUI.post(new SafetyRunnable() {
                                    @Override
                                    protected void onSafetyRun() throws Exception {
                                        MessageActionReceiver messageActionReceiver = reference.get();
                                        if (null != messageActionReceiver) {
                                            messageActionReceiver.method.invoke(messageActionReceiver.object, params);
                                        }
                                    }

                                    @Override
                                    protected void onException(Exception e) {
                                        // Failures inside a posted call end up here and are
                                        // printed only when debugging is enabled.
                                        if (Debug.enable()) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } else {
                            if (!isUiThread()) {
                                messageActionReceiver.method.invoke(messageActionReceiver.object, params);
                            } else {
                                final Reference<MessageActionReceiver> reference = new WeakReference<>(messageActionReceiver);
                                mHandlerBackground.post(new SafetyRunnable() {
                                    @Override
                                    protected void onSafetyRun() throws Exception {
                                        MessageActionReceiver messageActionReceiver = reference.get();
                                        if (null != messageActionReceiver) {
                                            messageActionReceiver.method.invoke(messageActionReceiver.object, params);
                                        }
                                    }

                                    @Override
                                    protected void onException(Exception e) {
                                        if (Debug.enable()) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        // Catching per receiver keeps one failing handler from stopping delivery
                        // to the rest.
                        if (Debug.enable()) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                if (Debug.enable()) {
                    Log.d(TAG, "not found any MessageActionReceiver for action " + action);
                }
            }
        }
    }

    /**
     * Decides between inline and posted delivery in sendMessage.
     */
    private boolean isUiThread() {
        return ThreadUtil.isUiThread();
    }
}
