package com.prilalix.frame;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.druid.support.http.StatViewServlet;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

/**
 * Starts the full application, so a reachable database and Redis are required.
 */
@SpringBootTest
class FrameStartTest {
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private RedissonClient redissonClient;
    @Autowired
    private ApplicationContext context;

    @Test
    void startsWithTablesAndRedisson() {
        // DATABASE() limits the count to the schema of the current connection; exactly 1 means
        // sys_config exists there.
        Integer tables = jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name = ?",
                Integer.class, "sys_config");
        assertThat(tables).isEqualTo(1);
        // Always true when it returns; what is checked is that a Redis command completes.
        assertThat(redissonClient.getKeys().count()).isGreaterThanOrEqualTo(0);
        // True only when every Redis node answers.
        assertThat(redissonClient.getNodesGroup().pingAll()).isTrue();
    }

    @Test
    void druidMonitorOnlyForThisHost() throws Exception {
        // Rebuilds the Druid monitor servlet from its registered init parameters, so its address
        // allow list is exercised without an HTTP server.
        ServletRegistrationBean<?> registration = (ServletRegistrationBean<?>) context.getBeansOfType(ServletRegistrationBean.class).values().stream()
                .filter(it -> it.getServlet() instanceof StatViewServlet).findFirst().orElseThrow();
        MockServletConfig config = new MockServletConfig();
        registration.getInitParameters().forEach(config::addInitParameter);
        StatViewServlet servlet = new StatViewServlet();
        servlet.init(config);
        for (String address : new String[]{"127.0.0.1", "192.0.2.9"}) {
            MockHttpServletRequest request = new MockHttpServletRequest("GET", "/druid/login.html");
            // Set explicitly because the mock request does not derive servlet path and path info
            // from the URI.
            request.setServletPath("/druid");
            request.setPathInfo("/login.html");
            request.setRemoteAddr(address);
            MockHttpServletResponse response = new MockHttpServletResponse();
            servlet.service(request, response);
            // Loopback must get the page; any other address must be refused with "not permitted".
            assertThat(response.getContentAsString().contains("not permitted")).as(address).isEqualTo(!address.startsWith("127."));
        }
    }
}
