/*
 * Spring REST controller that maps three URL families onto the API layer. rest-prefixed paths go
 * to APIManager.processAPIConf with a database code and the remaining URI. api paths go to
 * APIManager.process with a code taken from the path or from a token header. bpmnproc start paths
 * start a process on the default database. All path parsing goes through urlPath, which strips the
 * context path and splits the rest on slashes.
 */
package welvilio.api;

import datamaster.db.ClientsManager;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.bpmn.BpmnStarter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Контроллер для интеграции с внешними системами
 */
@RestController
public class APIController {

    @RequestMapping("/rest*/**")
    public void restConf(HttpServletRequest request, HttpServletResponse response) {

        String[] params = urlPath(request);
        //Код БД - часть первого сегмента пути после префикса
        String db =  "rest".equalsIgnoreCase(params[0]) ? "" : params[0].substring(5);
        // The remaining segments are rejoined behind a leading slash, so the URI passed on no
        // longer holds the prefix segment.
        String restUri = "/" + StreamDM.intRange(1, params.length).map(i -> params[i]).join("/");

        APIManager.processAPIConf(db, restUri, request, response);
    }

    @RequestMapping("/bpmnproc/api/start*")
    public void bpmnApiGet(HttpServletRequest request, HttpServletResponse response) {
        BpmnStarter.start(request, response, ClientsManager.MAIN.defaultDB());
    }

    /**
     * Позволяет выполнить простой запрос через url
     * params[0] - api
     * params[1] - код бд (none - бд определяется по заголовку token)
     * params[2] - код api
     * остальное - параметры запроса
     * @param request - запрос
     * @param response - ответ
     */
    @RequestMapping("/api/**")
    public void apiGet(HttpServletRequest request, HttpServletResponse response) {
        String[] params = urlPath(request);
        // With fewer than three segments there is no api code, and nothing is written to the
        // response here.
        if (params.length >= 3) {
            String db = "";
            // With none, the code comes from ClientsManager's lookup of the token header. When
            // that lookup gives nothing, params[1] is used as it stands.
            if ("none".equals(params[1])) db = ClientsManager.MAIN.fileTokenConfig(request.getHeader("token"));
            if (DMUtils.isEmpty(db)) db = params[1];
            if (DMUtils.isNotEmpty(db)) APIManager.process(params[2], db, request, response);
        }
    }

    private String[] urlPath(HttpServletRequest request){
        String contextPath = request.getContextPath();
        String url = request.getRequestURL().toString();
        //Поиск начинается после "scheme://", чтобы пустой contextPath не совпал с "/" схемы
        int idx = url.indexOf(contextPath + "/", url.indexOf("//") + 2);
        String path = url.substring(idx + contextPath.length());
        path = path.startsWith("/") ? path.substring(1) : path;
        return path.split("[/]");
    }
}
