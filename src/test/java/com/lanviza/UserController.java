/*
 * Supplies three handlers that differ in @Api and mapping attributes. This gives the runner one
 * case with an @Api name, one with no annotation, and one with a mapping name.
 */
package com.lanviza;

import com.lanviza.annotation.Api;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * A controller that the application's component scan finds in the tests, so the runner reports it.
 */
@RestController
public class UserController {
    @Api(name = "新增用户", remark = "adds a user")
    @PostMapping("/user/add")
    public String addUser(@RequestParam String name) {
        return name;
    }

    /**
     * The params condition is what the runner reports under parems.
     */
    @GetMapping(value = "/user/get", params = "id")
    public String getUser(@RequestParam String id) {
        return id;
    }

    @Api(remark = "grants a role")
    @PostMapping(value = "/user/role", name = "grantRole")
    public String grantRole() {
        return "ok";
    }
}
