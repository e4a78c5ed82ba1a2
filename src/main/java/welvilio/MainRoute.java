/*
 * Page routed at "main" and at the root path inside DmMain; it renders a node's card through
 * DmData.setCard and tracks the page title. On attach it registers its load method with the parent
 * layout, so later node notifications from DmData.init rebuild this page.
 */
package welvilio;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.HasDynamicTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.RouteAlias;
import com.vaadin.flow.router.RouterLayout;

import datamaster.utils.DMUtils;

@Route( value = "main", layout = DmMain.class )
@RouteAlias( value = "", layout = DmMain.class )
@StyleSheet("context://font/font-humanist.css")
public class MainRoute extends VerticalLayout implements RouterLayout, HasDynamicTitle {
	private String pageTitle = "";

	public MainRoute() {
		setSizeFull();
		// Builds once at construction with node -1; if DmData has not loaded yet, the page stays
		// empty until the parent callback calls load again.
		load(-1);
	}

	private void load( long node ) {
		// Clearing first makes each load replace the content instead of appending to it.
		removeAll();

		if( DmData.loaded() ) {
			String title = DmData.data().setCard(this, node);
			// An empty title leaves the previous one in place.
			if (DMUtils.isNotEmpty(title)) {
				pageTitle = title;
				UI.getCurrent().getPage().setTitle(pageTitle);
			}
		}
	}

	public String getPageTitle() {
		return pageTitle;
	}

	@Override
	protected void onAttach( AttachEvent attachEvent ) {
		super.onAttach( attachEvent );

		// The cast relies on the parent being DmMain, as the route's layout declares.
		getParent().ifPresent( pc -> {
			((DmMain)pc).setMainRoute( this::load );
		});
	}
}
