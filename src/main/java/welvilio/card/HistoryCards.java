/*
 * Keeps back and forward navigation history of node ids for a card worker. backs is a stack with
 * the previous node on top, and forwards is a list with the next node at index 0. Moving one way
 * records the current node on the other side, and a new navigation through addBack clears
 * forwards. -1 means no node throughout.
 */
package welvilio.card;

import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public class HistoryCards {

    private boolean disable = false;
    private final Stack<Long> backs = new Stack<>();
    private final List<Long> forwards = new LinkedList<>();

    private final ICardWorker cardWork;

    public HistoryCards(ICardWorker cardWork) {
        this.cardWork = cardWork;
    }

    public void back() {
        goNode(backId());
    }

    public void forward() {
        goNode(forwardId());
    }

    private void goNode(long id) {
        if(id == -1) return;
        // While set, addBack ignores calls, so anything it is asked to record during
        // cardWork.goNode from back or forward is dropped.
        disable = true;
        cardWork.goNode(id);
        disable = false;
    }

    private long backId() {
        if(backs.isEmpty()) return -1;
        long node = cardWork.iCard().id();
        long id = backs.pop();
        // E.g. backs 3,5 with current node 7: back returns 5 and forwards becomes 7. A current id
        // of -2 stores the popped id instead; -1 stores nothing, and an id equal to the head is
        // not added again.
        if(node == -2) {
            forwards.add(0, id);
        } else if(node != -1 && (!hasForward() || node != forwards.get(0))) {
            forwards.add(0, node);
        }
        return id;
    }

    private long forwardId() {
        if(!hasForward()) return -1;
        long node = cardWork.iCard().id();
        long pid = forwards.get(0);
        forwards.remove(0);
        if(node != -1 && (backs.empty() || node != backs.peek())) {
            backs.push(node);
        }
        return pid;
    }

    public void addBack(long current, long newNode) {
        if (disable) return;
        // Staying on the same node, or leaving a new card, records nothing; otherwise forwards is
        // cleared and current is pushed unless it is already on top.
        if (newNode != current && current != -1) {
            forwards.clear();
            if (backs.empty() || backs.peek() != current) {
                backs.push(current);
            }
        }
    }

    public boolean hasForward() {
        return !forwards.isEmpty();
    }

    public boolean hasBack() {
        return !backs.isEmpty();
    }

    public long lastBack() {
        return backs.empty() ? -1:backs.peek();
    }

    public void clear() {
        forwards.clear();
        backs.clear();
    }

}
