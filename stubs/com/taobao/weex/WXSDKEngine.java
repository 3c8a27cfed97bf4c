// Stand-in for the Weex host engine, which does not run here: only the module base that the plug-in extends.
package com.taobao.weex;

public class WXSDKEngine {

    public abstract static class DestroyableModule {
        /** The page's instance, bound by the host before it calls a method. */
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
