package com.prilalix.frame;

import com.prilalix.frame.auth.annotation.RoleEntity;
import com.prilalix.frame.auth.annotation.RoleGroup;

public interface R {
    @RoleGroup("系统角色")
    public class SYS {
        @RoleEntity(value = "管理员", permission = {
                P.SYS.MANAGE, P.SYS.WECHAT_CP, P.SYS.WECHAT_MP
        })
        public static final String ADMIN = "SYS.ADMIN";
        @RoleEntity("用户")
        public static final String USER = "SYS.USER";
    }
}
