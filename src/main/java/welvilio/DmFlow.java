/*
 * Serves as the Spring Boot entry point and Vaadin application shell, with manual push, a custom
 * theme and PWA metadata. Two Spring components hook into the Vaadin service life cycle. The init
 * listener registers the destroy listener, turns off the session-expired notice, passes the
 * context path and real-path resolver to ClientsManager, and starts TasksManager. The destroy
 * listener closes the connection pools and TasksManager. A bean sets the upload size limits.
 */
package welvilio;

import com.vaadin.flow.component.dependency.NpmPackage;
import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.flow.component.page.Push;
import com.vaadin.flow.server.CustomizedSystemMessages;
import com.vaadin.flow.server.PWA;
import com.vaadin.flow.server.ServiceDestroyEvent;
import com.vaadin.flow.server.ServiceDestroyListener;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.SystemMessagesProvider;
import com.vaadin.flow.server.VaadinServiceInitListener;
import com.vaadin.flow.server.VaadinServletService;
import com.vaadin.flow.shared.communication.PushMode;
import com.vaadin.flow.theme.Theme;

import datamaster.db.ClientsManager;

import java.io.Serializable;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletContext;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.MultipartConfigFactory;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;
import org.springframework.util.unit.DataSize;

	@Push(value = PushMode.MANUAL)
	// Vite's unpinned @types/node would take a release newer than the TypeScript 4.9 of Vaadin 23 reads
	@NpmPackage(value = "@types/node", version = "18.8.5")
	@Theme(value = "dm-theme")
	@SpringBootApplication
	@PWA(name = "Datamaster", shortName = "Datamaster")
	public class DmFlow extends SpringBootServletInitializer implements AppShellConfigurator {

		public static void main(String[] args) {
			SpringApplication.run(DmFlow.class, args);
		}

		@Component
		private static final class ConfServiceListener implements ServiceDestroyListener {
			/**
			 * Runs when the Vaadin service stops; pools are closed before TasksManager.
			 */
			public void serviceDestroy(ServiceDestroyEvent serviceDestroyEvent) {
				ClientsManager.MAIN.closePools();
				TasksManager.MAIN.close();
			}
		}

		@Component
		private static class ConfVaadinServiceInitListener implements VaadinServiceInitListener {
			private final ConfServiceListener serviceListener;

			/**
			 * Spring injects the destroy listener component, so the same instance is the one
			 * registered with the service.
			 */
			private ConfVaadinServiceInitListener(ConfServiceListener serviceListener) {
				this.serviceListener = serviceListener;
			}

			@SuppressWarnings("serial")
			public void serviceInit(ServiceInitEvent event) {
				event.getSource().addServiceDestroyListener(serviceListener);
				CustomizedSystemMessages messages = new CustomizedSystemMessages();
				messages.setSessionExpiredNotificationEnabled(false);
				// One messages object with the session-expired notification disabled is returned
				// for every request.
				event.getSource().setSystemMessagesProvider((SystemMessagesProvider & Serializable) e -> messages);
				VaadinServletService vss = (VaadinServletService)event.getSource();
				ServletContext sc = vss.getServlet().getServletContext();
				ClientsManager.MAIN.setConfigs(sc.getContextPath(), false, sc::getRealPath);
				TasksManager.MAIN.init();
			}
		}
		
		@Bean
		MultipartConfigElement multipartConfigElement() {
			MultipartConfigFactory factory = new MultipartConfigFactory();
			// Both limits are 1,024,000,000 bytes (about 977 MiB), so a single file of the maximum
			// size fills the whole request allowance.
			factory.setMaxFileSize(DataSize.ofBytes(1024000000L));
			factory.setMaxRequestSize(DataSize.ofBytes(1024000000L));
			return factory.createMultipartConfig();
		}
}
