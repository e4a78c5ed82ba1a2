/*
 * Root layout: unless the client config is empty, it applies style variables, fetches the browser
 * URL and passes it to DmData.init. Node callbacks from that init are forwarded to whichever route
 * registered through setMainRoute. It also exposes two browser-callable hooks that pass session
 * info and history pop-state search strings into DmData.
 */
package welvilio;

import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.router.RouterLayout;

import datamaster.db.ClientsManager;
import datamaster.uiflow.Styles;

import elemental.json.JsonArray;
import elemental.json.impl.JreJsonObject;
import elemental.json.impl.JreJsonValue;

import java.io.Serializable;
import java.net.URL;

public class DmMain extends Div implements RouterLayout  {
	/**
	 * Null until a child route attaches; any node reported before then is dropped.
	 */
	private java.util.function.Consumer< Long > routeLoader = null;

	public DmMain() {
		setId("mainView");
		setSizeFull(); // all view body

		// An empty configuration leaves a bare full-size div with no styles and no data
		// initialisation.
		if( ClientsManager.MAIN.emptyConfig() )
			return;

		Styles.setVars( UI.getCurrent() );

		// The intersection cast makes the lambda serializable, so it can live in session state.
		UI.getCurrent().getPage().fetchCurrentURL( ( SerializableConsumer<URL> & Serializable )
			( URL url ) -> DmData.init( url, (node) -> {
				if(routeLoader != null)
					routeLoader.accept(node);
			} )
		);
	}

	public void setMainRoute( java.util.function.Consumer< Long > routeLoad ) {
		routeLoader = routeLoad;
	}

	@ClientCallable
	private void readProcessSession( JsonArray info ) {
		DmData.data().readClientSession( info );
	}

	@ClientCallable
	private void popState( JreJsonValue arg ) {
		// Arguments that are not JSON objects, such as JSON null, are ignored.
		if( arg instanceof JreJsonObject ) {
			String state = (( JreJsonObject )arg).getString( "search" );
			DmData.data().popState( state );
		}
	}
}
