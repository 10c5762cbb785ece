/* Stand-in for the uni-app host (not served): plain, written from its callers in this project. */
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * A component of the page: the host creates it, makes its host view with createView(), sets its
 * props by their UniComponentProp names and listens to its events through the instance.
 */
public abstract class WXComponent<T extends View> {
    private final WXSDKInstance instance;
    private T hostView;

    public WXComponent(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        this.instance = instance;
    }

    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        this(instance, parent, 0, basicComponentData);
    }

    protected abstract T initComponentHostView(Context context);

    /** The host creates the component's view. */
    public T createView() {
        hostView = initComponentHostView(getContext());
        return hostView;
    }

    public T getHostView() {
        return hostView;
    }

    public WXSDKInstance getInstance() {
        return instance;
    }

    public Context getContext() {
        return instance.getContext();
    }

    /** The host sets a prop: the method annotated with that name gets the value in its own type. */
    public void setProperty(String name, Object value) throws Exception {
        for (Method method : getClass().getMethods()) {
            UniComponentProp prop = method.getAnnotation(UniComponentProp.class);
            if (prop != null && prop.name().equals(name)) {
                method.invoke(this, convert(String.valueOf(value), method.getParameterTypes()[0]));
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object convert(String value, Class<?> type) {
        if (type == int.class || type == Integer.class) return (int) Double.parseDouble(value);
        if (type == float.class || type == Float.class) return Float.parseFloat(value);
        if (type == double.class || type == Double.class) return Double.parseDouble(value);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(value);
        return value;
    }

    public void fireEvent(String type) {
        fireEvent(type, null);
    }

    public void fireEvent(String type, Map<String, Object> params) {
        instance.fireEvent(this, type, params);
    }

    public void destroy() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }
}
