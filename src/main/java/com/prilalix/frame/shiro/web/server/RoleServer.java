/*
 * Makes sure at startup that two roles exist, looked up by code: "user" with an empty permission
 * string and "admin" with the single permission SYS.MANAGE. Each is created only when its lookup
 * returns null, so existing rows are never changed; getDefaultRole and getAdminRole serve later
 * callers such as UserServer.
 */
package com.prilalix.frame.shiro.web.server;

import com.prilalix.frame.jpa.CrudService;
import com.prilalix.frame.shiro.web.dao.RoleRepository;
import com.prilalix.frame.shiro.web.entity.Role;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Lazy
public class RoleServer extends CrudService<Role, Long> {

    @Autowired
    private RoleRepository roleRepository;

    /**
     * A PostConstruct method runs on the raw bean before Spring's transactional proxy is involved,
     * so the two saves are separate repository calls rather than one transaction.
     */
    @PostConstruct
    @Transactional
    protected void init() {
        Role role = getDefaultRole();
        if (role == null) {
            role = new Role();
            role.setCode("user");
            role.setName("user");
            role.setPermissions("");
            roleRepository.save(role);
        }
        role = getAdminRole();
        if (role == null) {
            role = new Role();
            role.setCode("admin");
            role.setName("admin");
            role.setPermissions("SYS.MANAGE");
            roleRepository.save(role);
        }
    }

    public Role getDefaultRole() {
        return roleRepository.getByCode("user");
    }

    public Role getAdminRole() {
        return roleRepository.getByCode("admin");
    }


}
