/*
 * Permission codes, grouped as nested classes. Each constant's value is its group prefix plus the
 * operation name, such as USER.VIEW. The annotations attach a display label to each group and each
 * operation.
 */
package com.prilalix.frame;

import com.prilalix.frame.auth.annotation.PermissionGroup;
import com.prilalix.frame.auth.annotation.PermissionOperation;

public interface P {
    @PermissionGroup("系统权限")
    public class SYS {
        @PermissionOperation("管理")
        public static final String MANAGE = "SYS.MANAGE";
        @PermissionOperation("公众号管理")
        public static final String WECHAT_MP = "SYS.WECHAT_MP";
        @PermissionOperation("企业微信管理")
        public static final String WECHAT_CP = "SYS.WECHAT_CP";
        /**
         * Unlike the other three SYS codes, UPLOAD_SAFE is not in the permission list of
         * R.SYS.ADMIN.
         */
        @PermissionOperation("上传安全文件")
        public static final String UPLOAD_SAFE = "SYS.UPLOAD_SAFE";
    }

    @PermissionGroup("用户权限")
    public class USER {
        @PermissionOperation("查看")
        public static final String VIEW = "USER.VIEW";
        @PermissionOperation("管理")
        public static final String MANAGE = "USER.MANAGE";
        @PermissionOperation("操作授权")
        public static final String AUTHORIZE = "USER.AUTHORIZE";
    }
}
