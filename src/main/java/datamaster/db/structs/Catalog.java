/*
 * Works out where an object belongs in the automatic catalog and what label it gets. calc reads
 * the catalog mode for the start type: mode 3 places the object under its current parent, mode 2
 * places it under the node itself, and any other mode walks the catalog rules level by level,
 * finding or creating one folder per rule. Labels come from templates through calcLabel, which
 * reads values from the card map when withCard was called and from the stored node otherwise. The
 * returned Node carries the chosen parent id, or a negative code (-1, -2 or -3).
 */
package datamaster.db.structs;

import datamaster.db.clients.Client;
import datamaster.db.clients.ConnectItem;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Type;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.List;
import java.util.Map;

/**
 * Класс для вычисления пути в Автоматическом Каталоге
 * <p/>
 */
public class Catalog {
	private final long node;
	private final int startType;
	/**
	 * Optional map from attribute id to value; when set, calcLabel reads template values from it
	 * instead of the stored node. Keys are looked up as boxed Integer ids.
	 */
	private Map<Object, Object> card;

	public static Catalog of(long node, int startType) {
		return new Catalog(node, startType);
	}

	private Catalog(long node, int startType) {
		this.node = node;
		this.startType = startType;
	}

	public Catalog withCard(Map<Object, Object> card) {
		this.card = card;
		return this;
	}

	/**
	 * True when the connection lacks right 4096 on the node; this is checked before any child is
	 * created under it.
	 */
	private boolean noRight(long node, ConnectItem con) {
		return !Node.of(node).hasRight(4096L, con);
	}

	private long addNode(long parent, String label, int type, ConnectItem con) {
		return Node.of(-1, type, label).create(parent, con.user(), con);
	}

	/**
	 * An attribute code of -1 yields the node label; any other code yields the attribute value
	 * passed through strDate with the pattern yyyy.MM.dd.
	 */
	private String labelAttr(int attr, ConnectItem con) {
		return attr == -1 ? con.inode().label(node) : DMUtils.strDate(Attr.of(attr).val(node, con), "yyyy.MM.dd");
	}

	public Node calc(Client client) {
		try (ConnectItem con = client.connectItem()) {
			return calc(con);
		}
	}

	/**
	 * Result codes: -3 means no placement (mode 3 with no parent, no rules, or a failed create),
	 * -2 means a missing right, and -1 means the label came out empty.
	 */
	public Node calc(ConnectItem con) {
		Type mode = con.iadmin().catalogMode(startType);
		long parent;
		if (mode.id == 3) {
			parent = con.inode().parent(node);
			if (parent == -1) {
				return Node.of(-3, "");
			}
		} else if (mode.id == 2) {
			parent = node;
		} else { //Неизвестный тип разрешения
			parent = -1;
		}
		String label = calcLabel(mode.name, con);
		if (label.isEmpty()) {
			return Node.of(-1, label);
		}
		// A known mode with a parent returns here, so the rules only apply to unknown modes.
		if (parent != -1) {
			return Node.of(parent, label);
		}

		List<Type> rules = con.iadmin().catalogRules(startType);
		if (DMUtils.isEmpty(rules)) {
			return Node.of(-3, label);
		}
		// idp carries the folder found or created by the previous rule; each rule looks for its
		// own level under it.
		long idp = 0;
		for (int i = 0; i < rules.size(); i++) {
			Type rule = rules.get(i);
			int type = rule.id;
			boolean isAlph = rule.boolParam;
			// Only an alphabetic first rule is treated specially; it searches from the node and
			// its parents instead of from idp.
			boolean firstAlph = i == 0 && isAlph;
			String pLabel = calcLabel(rule.name, con);
			if (!firstAlph && pLabel.isEmpty()) {
				pLabel = "---";
			}

			// Later alphabetic rules insert a folder named after the first letter of the level
			// label.
			if (isAlph && i > 0) {
				idp = alphParent(idp, type, pLabel, con);
			} else {
				long newNode = catalogParent(firstAlph, pLabel, idp, type, con);
				if (newNode == -1) {
					// When the first alphabetic rule finds nothing, its new folder goes under the
					// node itself.
					if (firstAlph) {
						idp = node;
					}
					if (noRight(idp, con)) {
						idp = -2;
					} else {
						// pLabel can still be empty here only for the first alphabetic rule, hence
						// the repeated fallback.
						long nd = addNode(idp, pLabel.isEmpty() ? "---" : pLabel, type, con);
						idp = nd == -1 ? -3 : nd;
					}
				} else {
					idp = newNode;
				}
			}
			// Stopping on -2 or -3 keeps the failure code as the returned id instead of using it
			// as a parent.
			if (idp == -2 || idp == -3)
				break;
		}
		return Node.of(idp, label);
	}

	public String calcLabel(String term, Client client) {
		try (ConnectItem con = client.connectItem()) {
			return calcLabel(term, con);
		}
	}

	/**
	 * Расчет наименования по переданному шаблону
	 *
	 * @param term шаблон с кодами атрибутов
	 * @param con  ссылка на соединение
	 * @return сформированное наименование
	 */
	public String calcLabel(String term, ConnectItem con) {
		// Each brace code is replaced by its value. "FL" gives an empty string, and a non-numeric
		// code parses as -100.
		return AttrParser.parseTBraceText(term, s2 -> {
			if ("FL".equals(s2))
				return "";
			int attr = DMUtils.parseInt(s2, -100);
			return card == null ? labelAttr(attr, con) : DMUtils.strDate(card.getOrDefault(attr, null), "yyyy.MM.dd");
		});
	}

	private long alphParent(long idp, int type, String label, ConnectItem con) {
		// The label is never empty here, because non-first rules replace an empty label with
		// "---".
		String letter = DMUtils.upper(Character.toString(label.charAt(0)));
		long node = SearchQuery.of(type).idByLabelType(letter, idp, con);
		// If no letter folder exists under idp, one is created; the result is -2 without the right
		// and -3 if the create fails.
		if (node == -1) {
			if (noRight(idp, con)) {
				return -2;
			} else {
				if ((node = addNode(idp, letter, type, con)) == -1) {
					return -3;
				}
			}
		}
		return node;
	}

	private long catalogParent(boolean firstAlph, String label, long idp, int type, ConnectItem con) {
		if (firstAlph) {
			// First looks under the node, then among the node's parents for one with this type and
			// label; returns -1 when neither matches.
			long newNode = SearchQuery.of(type).idByLabelType(label, node, con);
			if (newNode == -1) {
				List<Node> parents = Node.of(node).parents(con);
				if (parents != null) {
					Node niRes = StreamDM.streamDM(parents).filterFirst(ni -> ni.checkLabelType(type, label));
					if (niRes != null) {
						newNode = niRes.id;
					}
				}
			}
			return newNode;
		} else {
			return SearchQuery.of(type).idByLabelType(label, idp, con);
		}
	}
}
