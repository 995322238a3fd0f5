/*
 * Drives the diplomacy screens through Robolectric. Each test logs a seeded player in against the
 * fake game server held by the shared driver d and opens the diplomat advisor. It then clicks
 * rows, dialogs and buttons as a user would. Assertions read the rendered rows, dialogs and
 * WebView content, and the URL-decoded last request, so both what is shown and what is posted are
 * checked. The tests depend on the server's seeded data: Tester and Helena are in one alliance
 * with messages between them, and Darius has no messages and no alliance.
 */
package ru.bratenex.ikaeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Messages, the alliance and writing a message. */
@RunWith(RobolectricTestRunner.class)
public class DiplomacyTest extends AppScreens {
	/** The last request, URL-decoded. */
	private String lastRequest() {
		// Decoding lets assertions match texts such as deleteId[...] and "Mark as read" literally
		// instead of their percent-encoded forms.
		return URLDecoder.decode(d.lastRequest(), StandardCharsets.UTF_8);
	}

	private String id(int position) {
		// Each list item is a String array whose first element is the message id, the key that
		// posted forms use in deleteId[...].
		return ((String[]) ((ListView) d.view(R.id.listview)).getItemAtPosition(position))[0];
	}

	private void inbox(String name) throws Exception {
		// Returns with body_diplomacy current and its inbox listed, so callers can read
		// R.id.listview directly.
		d.login(name, "password1");
		d.click(R.id.iv_adv_diplomat);
		d.next(body_diplomacy.class);
	}

	@Test
	public void inboxOpensMessagesAndLoadsMore() throws Exception {
		inbox("Tester");
		ListView list = (ListView) d.view(R.id.listview);
		// Six rows: five messages plus the trailing "More" row that is checked at position 5.
		assertEquals(6, list.getCount());
		View row = row(R.id.listview, 0);
		assertEquals("Helena", text(row, R.id.tv_from_to));
		assertEquals("Agora", text(row, R.id.tv_city));
		assertEquals("Welcome", text(row, R.id.tv_subject));
		// lv_selector_2 marks an unread message and lv_selector a read one, as the checks after
		// opening row 0 show.
		assertEquals(R.drawable.lv_selector_2, background(row));
		assertEquals(R.drawable.lv_selector, background(row(R.id.listview, 3)));

		// Opening it shows its text and marks it read, on the screen and on the server.
		d.click(row.findViewById(R.id.bg));
		Dialog mail = AppDriver.dialog();
		assertEquals("Welcome", shadowOf(mail).getTitle().toString());
		assertEquals("Helena", text(mail, R.id.tv_from_to));
		assertEquals("Agora", text(mail, R.id.tv_city));
		String html = shadowOf((WebView) mail.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		// (?s) lets .* span line breaks, since the HTML puts a <br /> and whitespace between the
		// two sentences.
		assertTrue(html, html.matches("(?s).*>Welcome to the Sea League, Tester!\\s*<br />\\s*Ask if you need goods\\.<.*"));
		assertTrue(lastRequest().contains("function=markMessageAsRead"));
		assertEquals(R.drawable.lv_selector, background(row(R.id.listview, 0)));
		assertEquals("Reply", text(mail, R.id.button_answer));
		assertEquals("Delete", text(mail, R.id.button_delete));
		// After switching back to the inbox, row 0 must still show as read, so the mark holds
		// beyond the open dialog.
		d.click(R.id.tv_inbox);
		assertEquals(R.drawable.lv_selector, background(row(R.id.listview, 0)));

		// "More" asks for the messages after those shown and adds them.
		View more = row(R.id.listview, 5);
		assertEquals(d.string(R.string.label_diplomacy_more), text(more, R.id.tv_more));
		d.click(more.findViewById(R.id.bg));
		// start=5 equals the number of messages already listed, not counting the More row.
		assertTrue(lastRequest(), lastRequest().endsWith("index.php?view=diplomacyAdvisor&start=5"));
		assertEquals(7, list.getCount());
		assertEquals("Truce", text(row(R.id.listview, 6), R.id.tv_subject));

		// The delete button of a message deletes it.
		d.click(row(R.id.listview, 0).findViewById(R.id.bg));
		d.click(AppDriver.dialog().findViewById(R.id.button_delete));
		// Deleting Welcome moves Marble, formerly row 1, to the top.
		assertEquals("Marble", text(row(R.id.listview, 0), R.id.tv_subject));

		// The sender's town opens its island.
		d.click(row(R.id.listview, 0).findViewById(R.id.tv_city));
		// The town link requests the island view by island id instead of opening the message.
		assertTrue(lastRequest(), lastRequest().endsWith("index.php?view=island&id=3"));
		d.next(body_island.class);
	}

	/** The ticked messages, and only those, are posted to be marked read or deleted. */
	@Test
	public void tickedMessagesAreMarkedReadOrDeleted() throws Exception {
		inbox("Tester");
		// The bar for ticked messages stays hidden until a box is ticked.
		assertEquals(View.GONE, d.view(R.id.menu_subform).getVisibility());
		// Ids are taken before any action, because deleting shifts rows and later positions would
		// name other messages.
		String marble = id(1), town = id(2);
		d.click(row(R.id.listview, 1).findViewById(R.id.checkbox));
		d.click(row(R.id.listview, 2).findViewById(R.id.checkbox));
		assertEquals(View.VISIBLE, d.view(R.id.menu_subform).getVisibility());
		assertEquals(View.VISIBLE, d.view(R.id.btn_mark_as_read).getVisibility());
		d.click(R.id.btn_mark_as_read);
		String post = lastRequest();
		// Both actions post the same processUserMessage form; pos names the box, and the 555 or
		// 666 field names the action.
		assertTrue(post, post.startsWith("POST http://s1.en.game.example/index.php?action=Messages&function=processUserMessage&actionRequest="));
		assertTrue(post, post.contains("deleteId[" + marble + "]=1") && post.contains("deleteId[" + town + "]=1")
				&& post.contains("pos=inbox") && post.contains("555=Mark as read"));
		// The unticked Welcome message must be absent from the form.
		assertFalse(post, post.contains("deleteId[" + id(0) + "]"));
		assertEquals(R.drawable.lv_selector, background(row(R.id.listview, 1)));
		assertEquals(R.drawable.lv_selector, background(row(R.id.listview, 2)));
		// Only the ticked rows switch to the read background; Welcome stays unread.
		assertEquals(R.drawable.lv_selector_2, background(row(R.id.listview, 0)));

		String welcome = id(0);
		d.click(row(R.id.listview, 0).findViewById(R.id.checkbox));
		d.click(row(R.id.listview, 1).findViewById(R.id.checkbox));
		// Row 1 is ticked and then unticked, which leaves Marble out of the delete form.
		d.click(row(R.id.listview, 1).findViewById(R.id.checkbox));
		d.click(R.id.btn_delete);
		post = lastRequest();
		assertTrue(post, post.contains("deleteId[" + welcome + "]=1") && post.contains("666=Delete"));
		assertFalse(post, post.contains("deleteId[" + marble + "]"));
		assertEquals("Marble", text(row(R.id.listview, 0), R.id.tv_subject));
	}

	@Test
	public void allianceShowsMembersAndOpensAMessage() throws Exception {
		inbox("Tester");
		d.click(R.id.tv_ally);
		d.next(body_ally.class);
		// For a member, not_ally is hidden and the list is shown.
		assertEquals(View.GONE, d.view(R.id.not_ally).getVisibility());
		ListView list = (ListView) d.view(R.id.listview);
		// Seven rows: the description, the circular-message link, a row at position 2 and four
		// members at 3 to 6.
		assertEquals(7, list.getCount());
		assertEquals("Sea League (SEA) Traders and sailors of the eastern isles.", text(row(R.id.listview, 0), R.id.tv_desc_var));
		assertEquals("Write a circular message", text(row(R.id.listview, 1), R.id.tv_circular));
		View helena = row(R.id.listview, 3);
		assertEquals("Helena", text(helena, R.id.tv_member_name));
		// The towns may be split by any whitespace in the view, so runs of it are collapsed before
		// comparing.
		assertEquals("Agora Lindos", text(helena, R.id.tv_member_towns).replaceAll("\\s+", " "));
		assertEquals("Founder", text(helena, R.id.tv_member_rank));
		assertEquals("1000", text(helena, R.id.tv_member_points));
		// One expected icon per member row, from 3 to 6 in list order.
		int[] icons = {R.drawable.online, R.drawable.inactive, R.drawable.icon_palm, R.drawable.offline};
		for (int i = 0; i < icons.length; i++)
			assertEquals(icons[i], image(row(R.id.listview, 3 + i), R.id.iv_online));

		d.click(row(R.id.listview, 6).findViewById(R.id.bg_members));
		// Tapping row 6 gives the label_error_not_actions_2 toast instead of a member dialog.
		assertEquals(d.string(R.string.label_error_not_actions_2), AppDriver.toast());
		d.click(row(R.id.listview, 3).findViewById(R.id.bg_members));
		d.click(AppDriver.dialog().findViewById(R.id.btn_send_pm));
		d.next(body_sendMessage.class);
		assertEquals("Helena", d.text(R.id.recipient));
		assertEquals("Message", d.text(R.id.subject));
	}

	@Test
	public void replyGoesToOutboxAndReceiversInbox() throws Exception {
		inbox("Tester");
		d.click(row(R.id.listview, 0).findViewById(R.id.bg));
		d.click(AppDriver.dialog().findViewById(R.id.button_answer));
		d.next(body_sendMessage.class);
		assertEquals("Helena", d.text(R.id.recipient));
		// A reply prefixes "Re: " to the subject, and the subject picker used for circulars is
		// hidden.
		assertEquals("Re: Welcome", d.text(R.id.subject));
		assertEquals(View.GONE, d.view(R.id.btn_sel_subject).getVisibility());
		int sent = d.server.requests.size();
		d.click(R.id.btn_send);
		assertEquals(d.string(R.string.label_error_text_is_null), AppDriver.toast());
		// An empty text is refused without any request: the request count is unchanged.
		assertEquals(sent, d.server.requests.size());

		// The ampersand and equals sign check that the text survives form encoding and comes back
		// unchanged.
		d.type(R.id.text, "Wine & marble = 2 ships");
		d.click(R.id.btn_send);
		d.next(body_diplomacy.class);
		// Sending leads to the outbox, where mark-as-read is INVISIBLE and sent rows hide the
		// town.
		assertEquals(View.INVISIBLE, d.view(R.id.btn_mark_as_read).getVisibility());
		View row = row(R.id.listview, 0);
		assertEquals("Helena", text(row, R.id.tv_from_to));
		assertEquals("Re: Welcome", text(row, R.id.tv_subject));
		assertEquals(View.GONE, row.findViewById(R.id.tv_city).getVisibility());
		d.click(row.findViewById(R.id.bg));
		Dialog mail = AppDriver.dialog();
		// The dialog of a sent message hides buttons_down.
		assertEquals(View.GONE, mail.findViewById(R.id.buttons_down).getVisibility());
		assertTrue(shadowOf((WebView) mail.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("Wine & marble = 2 ships"));

		// Logging in as the receiver shows the reply at the top of her inbox, from Tester.
		inbox("Helena");
		row = row(R.id.listview, 0);
		assertEquals("Tester", text(row, R.id.tv_from_to));
		assertEquals("Re: Welcome", text(row, R.id.tv_subject));
	}

	/** A message to the alliance offers its subjects, the selected one first, and posts the chosen one. */
	@Test
	public void circularMessageHasAChosenSubject() throws Exception {
		inbox("Tester");
		d.click(R.id.tv_ally);
		d.next(body_ally.class);
		d.click(row(R.id.listview, 1).findViewById(R.id.bg_circular));
		d.next(body_sendMessage.class);
		assertEquals("Sea League (SEA)", d.text(R.id.recipient));
		// A circular has no free subject field; btn_sel_subject shows the current choice instead.
		assertEquals(View.GONE, d.view(R.id.subject).getVisibility());
		assertEquals("Circular message", d.text(R.id.btn_sel_subject));
		d.click(R.id.btn_sel_subject);
		ListView subjects = AppDriver.dialog().findViewById(R.id.listview);
		// Three subjects are offered, and position 2 is "Call for help".
		assertEquals(3, subjects.getCount());
		d.clickItem(subjects, 2);
		assertEquals("Call for help", d.text(R.id.btn_sel_subject));

		d.type(R.id.text, "Pirates at Naxos");
		d.click(R.id.btn_send);
		// The chosen subject is posted as msgType=53.
		assertTrue(lastRequest().contains("msgType=53"));
		d.next(body_diplomacy.class);
		View row = row(R.id.listview, 0);
		assertEquals("Sea League (SEA)", text(row, R.id.tv_from_to));
		assertEquals("Call for help", text(row, R.id.tv_subject));
	}

	/** Empty boxes and a player without an alliance show the page's one line of text. */
	@Test
	public void emptyBoxesAndNoAllianceShowTheirText() throws Exception {
		inbox("Darius");
		// With no messages the list is hidden and not_messages holds the page's line.
		assertEquals(View.GONE, d.view(R.id.listview).getVisibility());
		assertEquals("There are no messages in your inbox.", d.text(R.id.not_messages));
		d.click(R.id.tv_outbox);
		assertEquals("There are no messages in your outbox.", d.text(R.id.not_messages));
		d.click(R.id.tv_ally);
		d.next(body_ally.class);
		assertEquals(View.GONE, d.view(R.id.listview).getVisibility());
		assertEquals("You are not a member of an alliance.", d.text(R.id.not_ally));
	}
}
