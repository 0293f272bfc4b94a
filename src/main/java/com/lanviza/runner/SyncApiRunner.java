/*
 * At startup, when the sync switch is on, this runner gathers every request mapping registered
 * with Spring MVC and builds one JSON payload describing the system and each endpoint. It then
 * POSTs that payload to the control center's add URL. The systemInfo block comes from the
 * custom.system properties plus the servlet context path. Each apiInfo entry combines the
 * mapping's conditions, the optional @Api annotation, and a read/write flag derived from
 * method-name patterns. Any failure of the POST is caught and printed, so application startup
 * carries on.
 */
package com.lanviza.runner;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanviza.annotation.Api;
import com.lanviza.config.SyncApiProperties;

import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Component
@Order(value = 1)
public class SyncApiRunner implements ApplicationRunner {

    /**
     * Falls back to "/" when no context path is configured, and is sent as systemInfo.contentPath.
     */
    @Value("${server.servlet.context-path:/}")
    private String contentPath;

    @Resource
    private RequestMappingHandlerMapping requestMappingHandlerMapping;
    @Resource
    private SyncApiProperties properties;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        System.out.println("进入api同步代码块");
        SyncApiProperties.SyncApiRunner  syncApiRunner = properties.getSyncApiRunner();
        SyncApiProperties.Control control = properties.getControl();
        SyncApiProperties.System system = properties.getSystem();
        if(properties != null && syncApiRunner.isOpen()){
            // Includes every registered mapping, not only handlers carrying @Api.
            Map<RequestMappingInfo, HandlerMethod> handlerMethods = requestMappingHandlerMapping.getHandlerMethods();
            JSONObject jsonObject = new JSONObject();
            JSONObject systemInfo = new JSONObject();
            systemInfo.put("sysCode",system.getSysCode());
            systemInfo.put("sysName",system.getSysName());
            systemInfo.put("baseUrl",system.getBaseUrl());
            systemInfo.put("contentPath",contentPath);
            systemInfo.put("remark",system.getRemark());
            // Both createBy and updateBy reuse the system code as the acting user.
            systemInfo.put("createBy",system.getSysCode());
            systemInfo.put("updateBy",system.getSysCode());

            jsonObject.put("systemInfo",systemInfo);
            JSONArray apiInfos = new JSONArray();
            handlerMethods.entrySet().stream().forEach(entry->{
                RequestMappingInfo mappingInfo = entry.getKey();
                JSONObject apiInfo = new JSONObject();
                apiInfo.put("sysCode",system.getSysCode());
                // Each condition's toString gives Spring's bracketed text form, so a path pattern
                // appears like "[/users/{id}]" and a GET-only mapping gives methods "[GET]".
                apiInfo.put("url",mappingInfo.getPatternsCondition().toString());
                apiInfo.put("headers",mappingInfo.getHeadersCondition().toString());
                apiInfo.put("methods",mappingInfo.getMethodsCondition().toString());
                apiInfo.put("parems",mappingInfo.getParamsCondition().toString());
                HandlerMethod method = entry.getValue();
                // AnnotationUtils.getAnnotation also finds @Api when it is present as a
                // meta-annotation on the handler method.
                Api api = AnnotationUtils.getAnnotation(method.getMethod(), Api.class);
                // Handlers without @Api get neither a remark nor a name key, but they are still
                // sent.
                if(api != null){
                    apiInfo.put("remark", api.remark());
                    // A blank @Api name falls back to the name held by the request mapping itself.
                    if (!StringUtils.isEmpty(api.name())) {
                        apiInfo.put("name", api.name());
                    } else
                        apiInfo.put("name", mappingInfo.getName());
                }
                // a method matching any write pattern counts as a write operation
                for(String regx : system.getWriteRegx()){
                    // Each miss writes 0 and the first hit writes 1 and stops, so the result is 1
                    // if any pattern matches. With an empty write list the key is never set.
                    if(Pattern.matches(regx, method.getMethod().getName())){
                        apiInfo.put("dataActType",1);
                        break;
                    }else {
                        apiInfo.put("dataActType",0);
                    }
                }
                apiInfos.add(apiInfo);

            });
            jsonObject.put("apiInfos",apiInfos);
            System.out.println(jsonObject);
            String body=null;
            try{
                // The 3000 is the timeout in milliseconds. The catch keeps an unreachable control
                // center from aborting startup.
                body = HttpUtil.post(control.getApiAdd(), jsonObject.toString(),3000);
            }catch (Exception e){
                System.out.println("项目初始化向控制中心同步接口出错"+(e.getMessage() !=null?e.getMessage():"null异常"));
            }
            // Prints "null" when the POST threw, because body keeps its initial value.
            System.out.println(body);
        }
    }
}
