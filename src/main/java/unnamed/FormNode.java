/*
 * Implements one form window of a markup-driven UI: it parses its size, position, scripts and
 * children from a pull-style attribute reader, then draws its frame, children, tooltip and scroll
 * bar, and turns key and touch input into focus moves and scrolling. Forms stack through the next
 * link: drawing, input and searches walk down that chain, and the last form receives the input.
 * Scripts run through a lazily created Args object whose commands point back to this form.
 * Removing a form hands its next form to its owner, which splices it out of the chain.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import main.ChatMessages;
import main.Game;
import main.Loader;

public final class FormNode extends ContainerNode implements FormOwner
{
	private String placement;
	public String type;
	Screen  navigator;
	private CommandHandler     listener;
	private FormListener painter;
	/**
	 * Shared by all forms: canShowForms needs it true, parsing an "sm" form clears it, and
	 * setFullMode sets it again.
	 */
	private static boolean       fullMode = true;
	/**
	 * Forms nested inside this one in the markup; findChild checks only this list, and searchForm
	 * descends into it recursively.
	 */
	private Vector subForms = new Vector(0);
	public String title;
	private Node         focused;
	private  TextStyle drawState = new  TextStyle();
	/**
	 * Y at which child drawing starts. It equals scrollY at the top of the content and drops below
	 * scrollY as content scrolls up; setPosition replaces the -32768 placeholder.
	 */
	private int            scrollOffset = -32768;
	/**
	 * The form stacked above this one. A null here makes this form the topmost, which is the one
	 * that takes input.
	 */
	private FormNode           next;
	private FormOwner       owner;
	/**
	 * Read from "ub"; while it is non-zero, action 18 does not call executeCommand.
	 */
	private int            undoCount = 0;
	public boolean running;
	String label2;
	/**
	 * Timeout in seconds as text, read from "lc". timeoutStart is 0 until the first frame after it
	 * is set.
	 */
	private String timeout = null;
	private long timeoutStart = 0L;
	private Args            dialog;
	/**
	 * All "ob" values joined together, later read by executeCommand as ':'-separated tokens.
	 */
	private StringBuffer        commandBuffer;
	private String      runCommand;
	public static int tickCount;
	private short                clipX;
	private short                clipY;
	private short                clipWidth;
	private short                clipHeight;
	/**
	 * 110 is the value setPosition treats as no "up" area.
	 */
	private byte                 alignment;
	private boolean hasUp;
	/**
	 * Scroll bar thumb position and length, -1 until a frame draws a scroll bar; onPress and
	 * onRelease start a drag only once cursorY is set.
	 */
	private int cursorY;
	private int cursorHeight;
	private int      contentHeight;
	private int lastDragY;
	public boolean pendingOpen;
	private String    openTarget;
	private String    closeTarget;
	/**
	 * Y after the last child in the previous frame, -1 before the first frame. render waits for a
	 * real value before it handles input.
	 */
	private short lastBottom;
	private long       focusTime;
	/**
	 * Bit set ORed together from "uk" values: bits 1, 2, 4 and 8 block up, down, left and right;
	 * 16 pins the form to the bottom; 64 blocks all input while action 17 is down.
	 */
	private byte                 flags;
	private byte spacing;
	public boolean uncancellable;

	public FormNode(final Screen navigator, final CommandHandler listener)
	{
		this.type = "";
		// -32768 marks position and size values as not yet set. parse and setPosition replace
		// them, and parse leaves the width and height defaults to fill the screen.
		this.scrollOffset = -32768;
		this.commandBuffer = new StringBuffer();
		this.clipX = -32768;
		this.clipY = -32768;
		this.clipWidth = -32768;
		this.clipHeight = -32768;
		this.alignment = 110;
		this.cursorY = -1;
		this.cursorHeight = -1;
		this.lastDragY = -1;
		this.lastBottom = -1;
		this.focusTime = 0L;
		this.spacing = 4;
		this.uncancellable = false;
		this.navigator = navigator;
		this.listener = listener;
	}

	/**
	 * Leaves navigator and listener unset; notifyListener skips a null listener.
	 */
	public FormNode()
	{
		this.type = "";
		this.scrollOffset = -32768;
		this.commandBuffer = new StringBuffer();
		this.clipX = -32768;
		this.clipY = -32768;
		this.clipWidth = -32768;
		this.clipHeight = -32768;
		this.alignment = 110;
		this.cursorY = -1;
		this.cursorHeight = -1;
		this.lastDragY = -1;
		this.lastBottom = -1;
		this.focusTime = 0L;
		this.spacing = 4;
		this.uncancellable = false;
	}

	public final void render(final Graphics graphics, final Resources resources)
	{
		// An open script queued by parse or setNext runs in place of drawing for exactly one
		// frame.
		if (this.pendingOpen && this.openTarget != null)
		{
			this.pendingOpen = false;
			this.getDialog().runScript(this.openTarget);
		}
		else
		{
			// A full-screen form stacked above would cover this one, so drawing this form is
			// skipped; the chain is then drawn from the bottom up.
			if (this.next == null || !this.next.isFullScreen())
			{
				// drawState is reused on every frame and reset to the content origin and the
				// current scroll offset before the children run.
				this.drawState.x = this.scrollX;
				this.drawState.y = (short)this.scrollOffset;
				this.drawState.lastY = this.lastY;
				this.drawState.scrollY = this.scrollY;
				this.drawState.icons = resources;
				this.render(graphics, this.drawState);
			}
			if (this.next != null)
			{
				this.next.render(graphics, resources);
			}
		}
		// The run command runs again on every frame while running is true and no form is stacked
		// above; close clears running.
		if (this.runCommand != null && this.running && this.next == null)
		{
			this.getDialog().runScript(this.runCommand);
		}
		if (this.timeout != null && this.timeoutStart == 0L)
		{
			this.timeoutStart = Screen.frameTime;
		}
		// the timeout is given in seconds, elapsed time is measured in 1024 ms steps
		if (this.timeout != null && Screen.frameTime - this.timeoutStart >> 10 > Integer.parseInt(this.timeout))
		{
			// Passing this form's next to the owner removes this form from the chain. timeoutStart
			// is reset so the form starts a fresh count if it opens again. For example, "5" fires
			// once the elapsed time shifted right by 10 exceeds 5, which happens at 6144 ms.
			if (this.owner != null)
			{
				this.timeoutStart = 0L;
				this.owner.setNext(this.next);
			}
		}
	}

	/**
	 * Children are drawn in order, each receiving the TextStyle returned by the one before. The
	 * final y is stored in lastBottom for navigation.
	 */
	public final TextStyle render(final Graphics graphics, TextStyle render)
	{
		if (!this.visible)
		{
			return render;
		}
		// The topmost, non-"sm" form processes navigation here during drawing, but only after one
		// frame has set lastBottom.
		if (this.next == null && canShowForms() && !this.type.equals("sm") && this.lastBottom != -1)
		{
			this.onEnter();
		}
		graphics.setClip(this.posX, this.posY, this.width, this.height);
		if (this.isFullScreen())
		{
			// Full-screen forms get a background of one-pixel rows whose colour blendColor derives
			// from the row index.
			for (int n = 0; n < this.height - 2; ++n)
			{
				graphics.setColor(blendColor(930637, 349578, n, this.width - 2));
				graphics.fillRect(this.posX, this.posY + n, this.width, 1);
			}
		}
		else
		{
			graphics.setColor(930637);
			graphics.fillRect(this.posX, this.posY, this.width, this.height);
		}
		if (this.isFullScreen())
		{
			// Frame style 1 for full-screen forms and 2 for windows.
			render.icons.drawFrame(graphics, this.posX, this.posY, this.width, this.height, 1);
		}
		else
		{
			render.icons.drawFrame(graphics, this.posX, this.posY, this.width, this.height, 2);
		}
		// Children are clipped to the content area set by setPosition.
		graphics.clipRect(this.posX, this.scrollY, this.width, this.lastY + 1);
		render.rowHeight = 0;
		int count;
		// i counts down, but count - i walks the children in order from 0 to count - 1.
		for (int i = count = this.getChildCount(); i > 0; --i)
		{
			render = this.getChild(count - i).render(graphics, render);
		}
		// The height of all content, including the unfinished last row. For example, if drawing
		// started at offset 20 and ended at y 150 with a 12-pixel row open, the result is 142.
		this.contentHeight = render.y + render.rowHeight - this.scrollOffset;
		graphics.setColor(2);
		int n;
		int n2;
		// tooltip of the focused item
		if (this.focused != null && (this.focused.tooltip != null) && ((!this.focused.tooltipAlways && Screen.frameTime - this.focusTime > 1000L && Screen.frameTime - this.focusTime < 6000L) || this.focused.tooltipAlways))
		{
			// An item as wide as the content area gets a box 15 pixels plus one character
			// narrower; an item narrower than one character gets a box one character wide.
			int n3 = (this.focused.width == this.lastX) ? (this.focused.width - 15 - TextStyle.charWidth) : ((this.focused.width < TextStyle.charWidth) ? ((int)TextStyle.charWidth) : ((int)this.focused.width));
			final String[] lines = wrapText(this.focused.tooltip, n3, TextStyle.font);
			int n4 = this.focused.posX + TextStyle.charWidth;
			n = lines.length * TextStyle.lineHeight + 2;
			// The box sits above the item and moves below it when it would start above the content
			// top.
			n2 = this.focused.posY - n;
			// A box that would run past the right screen edge is moved left to end 2 pixels inside
			// it.
			if (n4 + n3 > Screen.screenWidth)
			{
				n4 = Screen.screenWidth - n3 - 2;
			}
			if (lines.length == 1)
			{
				// A single line shrinks the box to the text width, counted as characters times the
				// fixed charWidth.
				n3 = lines[0].length() * TextStyle.charWidth + 2;
			}
			if (n2 < this.scrollY)
			{
				n2 = this.focused.posY + TextStyle.lineHeight;
			}
			graphics.setColor(16513201);
			graphics.fillRect(n4, n2, n3, n);
			graphics.setColor(8421504);
			for (int i = 0; i < lines.length; ++i)
			{
				graphics.drawString(lines[i], n4 + 1, n2 + 1 + i * TextStyle.lineHeight, Graphics.TOP | Graphics.LEFT);
			}
			graphics.drawRect(n4, n2, n3, n);
		}
		if (this.painter != null)
		{
			// The "up" area gets its background before the painter draws into it.
			if (this.clipHeight != 0)
			{
				graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
				graphics.setColor(4078132);
				graphics.fillRect(this.clipX, this.clipY, this.clipWidth + 1, this.clipHeight);
			}
			this.painter.onForm(this);
		}
		graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		// scroll bar
		if (this.contentHeight > this.lastY)
		{
			n = this.scrollY + 2;
			n2 = this.lastY - 4;
			graphics.setColor(16439187);
			this.cursorY = (n - this.scrollOffset) * n2 / this.contentHeight;
			this.cursorHeight = n2 * n2 / this.contentHeight + 2;
			graphics.drawLine(this.posX + this.width - 6 + 1, n + 1 + (this.cursorHeight >> 1) - 12, this.posX + this.width - 6 + 1, n + 1 + n2 - (this.cursorHeight >> 1) + 12);
			render.icons.drawIcon(graphics, 302, this.posX + this.width - 6 - 2, n + this.cursorY - 13 + (this.cursorHeight >> 1), 0);
		}
		if (this.title != null)
		{
			graphics.setColor(16772917);
			// Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the title is centred on the form.
			graphics.drawString(this.title, this.posX + (this.width >> 1), this.posY + 4, 17);
		}
		if (this.isFullScreen())
		{
			// These corner icons sit in the 17-pixel strip that setPosition keeps free below the
			// content of full-screen forms.
			render.icons.drawIcon(graphics, 287, this.posX + 9, this.posY + this.height - 17, 0);
			render.icons.drawIcon(graphics, 286, this.posX + this.width - 22, this.posY + this.height - 17, 0);
		}
		else
		{
			render.icons.drawIcon(graphics, 296, this.posX - 5, this.posY + this.height - 15, 0);
			render.icons.drawIcon(graphics, 296, this.posX + this.width - 25, this.posY + this.height - 15, Sprite.TRANS_MIRROR);
		}
		this.lastBottom = render.y;
		return render;
	}

	public final boolean hasUpLink()
	{
		return this.hasUp;
	}

	public final void setPainter(final FormListener painter)
	{
		this.painter = painter;
	}

	/**
	 * Any exception from the script is caught and only printed, so a failing script never stops
	 * the caller.
	 */
	public final void runScript(final String s)
	{
		try
		{
			this.getDialog().runScript(s);
		}
		catch (Exception ex)
		{
			System.out.println(s + "\u4e3a\u7a7a");
		}
	}

	/**
	 * Searches only the direct sub-forms with an exact, case-sensitive name match; searchForm is
	 * the case-insensitive, deep search.
	 */
	public final FormNode findChild(final String s)
	{
		for (int i = 0; i < this.subForms.size(); ++i)
		{
			final FormNode formNode;
			if ((formNode = (FormNode) this.subForms.elementAt(i)).name != null && formNode.name.equals(s))
			{
				return formNode;
			}
		}
		return null;
	}

	/**
	 * Runs once per frame from render and hands off to the topmost form. It gives first focus,
	 * reads one direction action, and then moves focus, scrolls or fires the focused item.
	 */
	public final void onEnter()
	{
		if (this.next != null)
		{
			this.next.onEnter();
			return;
		}

		if (this.focused == null)
		{
			final Vector collectFocusable;
			// The first focusable node gets initial focus even on frames that go on to reject
			// input.
			if ((collectFocusable = collectFocusable(this, null)).size() > 0)
			{
				this.focused = (Node) collectFocusable.firstElement();
				this.focusTime = Screen.frameTime;
			}
		}
		if (this.navigator.canAcceptInput() == false)
		{
			return;
		}
		if (this.navigator.isActionDown((byte) 17) && (this.hasFlag((byte) 64)))
		{
			return;
		}
		final Vector collectFocusable2 = collectFocusable(this, null);
		// Content height as of the last frame, used with lastY to find the bottom scroll position
		// scrollY - (n - lastY).
		final int n = this.lastBottom + this.drawState.rowHeight - this.scrollOffset;
		// 0 = up, 1 = down, 2 = left, 3 = right
		int n2 = -1;
		if (this.navigator.isActionDown((byte) 10))
		{
			// A direction is dropped when its blocking bit is set in flags.
			if (this.flags <= 0 || !this.hasFlag((byte) 1))
			{
				n2 = 0;
			}
		}
		else if (this.navigator.isActionDown((byte) 11))
		{
			if (this.flags <= 0 || !this.hasFlag((byte) 2))
			{
				n2 = 1;
			}
		}
		else if (this.navigator.isActionDown((byte) 12))
		{
			if (this.flags <= 0 || !this.hasFlag((byte) 4))
			{
				n2 = 2;
			}
		}
		else if (this.navigator.isActionDown((byte) 13))
		{
			if (this.flags <= 0 || !this.hasFlag((byte) 8))
			{
				n2 = 3;
			}
		}

		if (n2 == 1 || n2 == 3)
		{
			int i;
			// indexOf gives -1 when nothing is focused, so the search then starts at the first
			// item.
			if ((i = collectFocusable2.indexOf(this.focused) + 1) < collectFocusable2.size())
			{
				Node query = null;
				if (this.focused != null)
				{
					// The focused node's own findFrom has first choice of the target. For down,
					// the fallback is the next visible item on a different row, and after that the
					// plain next item in the list.
					query = this.focused.findFrom(this.focused, (byte) n2);
				}
				if (query == null)
				{
					for (int j = i; j < collectFocusable2.size(); ++j)
					{
						final Node o = (Node) collectFocusable2.elementAt(j);
						if (n2 == 1 && o.visible && o.posY != this.focused.posY)
						{
							query = o;
							break;
						}
					}
				}
				if (query == null)
				{
					query = (Node) collectFocusable2.elementAt(i);
				}
				// The target gets focus only if its row fits above the bottom of the view.
				// Otherwise the view scrolls one line, clamped at the bottom. Example: scrollY 30,
				// lastY 100 and n 250 give a bottom offset of -120.
				if (query.posY + this.drawState.rowHeight <= this.scrollY + this.lastY)
				{
					this.focused = query;
					this.focusTime = Screen.frameTime;
				}
				else
				{
					this.scrollOffset -= TextStyle.lineHeight;
					if (this.lastBottom - TextStyle.lineHeight + this.drawState.rowHeight <= this.scrollY + this.lastY)
					{
						this.scrollOffset = this.scrollY - (n - this.lastY);
					}
				}
			}
			else if (this.scrollOffset != this.scrollY - (n - this.lastY) && n >= this.lastY)
			{
				this.scrollOffset -= TextStyle.lineHeight;
				if (this.lastBottom - TextStyle.lineHeight + this.drawState.rowHeight <= this.scrollY + this.lastY)
				{
					this.scrollOffset = this.scrollY - (n - this.lastY);
				}
			}
			else if (collectFocusable2.size() > 0)
			{
				// wrap around to the first item
				this.focused = (Node) collectFocusable2.firstElement();
				this.focusTime = Screen.frameTime;
				this.scrollOffset = this.scrollY;
			}
			// Content that fits in the view always stays pinned to the top.
			if (n < this.lastY)
			{
				this.scrollOffset = this.scrollY;
			}
			return;
		}
		else if (n2 == 0 || (!(this.focused instanceof InputField) && n2 == 2))
		{
			int i;
			if ((i = collectFocusable2.indexOf(this.focused) - 1) >= 0)
			{
				Node query = null;
				if (this.focused != null)
				{
					query = this.focused.findFrom(this.focused, (byte) n2);
				}
				if (query == null)
				{
					for (int j = i; j >= 0; --j)
					{
						final Node o = (Node) collectFocusable2.elementAt(j);
						if (n2 == 0 && o.visible && o.posY != this.focused.posY)
						{
							query = o;
							break;
						}
					}
				}
				if (query == null)
				{
					query = (Node) collectFocusable2.elementAt(i);
				}

				// A target at or below the content top gets focus; otherwise the view scrolls up
				// one line, and never past the top offset scrollY.
				if (query.posY >= this.scrollY)
				{
					this.focused = query;
					this.focusTime = Screen.frameTime;
				}
				else
				{
					this.scrollOffset += TextStyle.lineHeight;
					if (this.scrollOffset > this.scrollY)
					{
						this.scrollOffset = this.scrollY;
					}
				}
			}
			else if (this.scrollOffset != this.scrollY)
			{
				this.scrollOffset += TextStyle.lineHeight;
				if (this.scrollOffset > this.scrollY)
				{
					this.scrollOffset = this.scrollY;
				}
			}
			else if (collectFocusable2.size() > 0)
			{
				// wrap around to the last item
				this.focused = (Node) collectFocusable2.elementAt(collectFocusable2.size() - 1);
				this.focusTime = Screen.frameTime;
				// Wrapping to the last item also scrolls the view to its bottom position.
				this.scrollOffset = this.scrollY - (n - this.lastY);
			}
			if (n < this.lastY)
			{
				this.scrollOffset = this.scrollY;
			}
			return;
		}
		else
		{
			// Keys are cleared so the same press is not handled again on the next frame.
			if (this.navigator.isActionDown((byte) 18) && this.undoCount == 0)
			{
				this.executeCommand();

				this.navigator.clearKeys();
				return;
			}
			if (this.focused == null) {
				return;
			}
			final int i;
			// digit, '*' and '#' keys select the action item with the matching hotkey
			if ((i = this.navigator.getLowestKeyBit()) != -1 && !(this.focused instanceof InputField) || i == 16)
			{
				for (int j = 0; j < collectFocusable2.size(); ++j)
				{
					final Node o = (Node) collectFocusable2.elementAt(j);
					if (o instanceof ActionItem)
					{
						final ActionItem actionItem = (ActionItem)o;
						if (actionItem.hotkey - 48 == i || (actionItem.hotkey == '*' && i == 15) || (actionItem.hotkey == '#' && i == 16))
						{
							this.focused = actionItem;
							actionItem.dispatch();
							if (actionItem.posY < this.scrollY)
							{
								// A matched item above or below the view is scrolled into sight.
								this.scrollOffset += this.scrollY - actionItem.posY;
							}
							if (actionItem.posY > this.scrollY + this.lastY)
							{
								this.scrollOffset -= actionItem.posY - (this.scrollY + this.lastY) + TextStyle.lineHeight;
							}
							this.navigator.clearKeys();
						}
					}
				}
			}

			// The focused item is activated only while its top lies inside the visible content.
			if (this.focused != null && this.focused.posY >= this.scrollY && this.focused.posY <= this.scrollY + this.lastY)
			{
				this.focused.onEnter();
			}
		}
	}

	/**
	 * Touch handling: the left soft-key area calls onExit on the focused item, the right one runs
	 * executeCommand, and other taps move focus to the hit item.
	 */
	public final void onPress(final int n, final int n2)
	{
		if (!canShowForms())
		{
			return;
		}
		if (this.next != null)
		{
			this.next.onPress(n, n2);
			return;
		}
		final Vector collectFocusable = collectFocusable(this, null);

		if (this.focused == null && collectFocusable.size() > 0)
		{
			this.focused = (Node) collectFocusable.firstElement();
			if (this.focused instanceof ActionItem)
			{
				this.focusTime = Screen.frameTime;
			}
		}
		if (softKeyAt(n, n2) == 0)
		{
			if (this.focused != null)
			{
				this.focused.onExit();
			}
			return;
		}
		if (softKeyAt(n, n2) == 1)
		{
			this.executeCommand();
			return;
		}
		Node focused = null;

		// Nothing breaks out of the loop, so when hit areas overlap the last matching item in list
		// order wins.
		for (int i = 0; i < collectFocusable.size(); ++i)
		{
			final Node e;
			if ((e = (Node)collectFocusable.elementAt(i)).hitTest(n, n2))
			{
				focused = e;
				if (e instanceof ActionItem)
				{
					this.focusTime = Screen.frameTime;
				}
			}
		}
		// Tapping the item that already has focus calls its onExit.
		if (focused == this.focused && this.focused != null)
		{
			this.focused.onExit();
		}
		if (focused != null)
		{
			this.focused = focused;
		}
		// With a scroll bar on screen, the tap also anchors a drag.
		if (this.cursorY != -1)
		{
			this.lastDragY = n2;
		}
	}

	/**
	 * A new touch ends the drag of the last one; its first drag event anchors the next drag.
	 */
	public final void onPointerDown()
	{
		this.getLast().lastDragY = -1;
	}

	/**
	 * Drag step: the first event after onPointerDown only sets the anchor. Each later event
	 * scrolls by the finger's movement scaled by contentHeight/lastY; for example, moving 10
	 * pixels up with content 400 and view 100 adds 40 to scrollOffset.
	 */
	public final void onRelease(final int n, final int n2)
	{
		if (this.next != null)
		{
			this.next.onRelease(n, n2);
			return;
		}
		if (this.lastDragY == -1 && this.cursorY != -1)
		{
			this.lastDragY = n2;
			return;
		}
		if (this.lastDragY != -1)
		{
			this.scrollOffset += (this.lastDragY - n2) * this.contentHeight / this.lastY;
			// A downward move is clamped at the bottom offset near the end of the content; an
			// upward move is clamped at the top, scrollY.
			if (this.lastDragY - n2 < 0)
			{
				if (this.lastBottom - (this.lastDragY - n2) + this.drawState.rowHeight <= this.scrollY + this.lastY)
				{
					this.scrollOffset = this.scrollY - (this.contentHeight - this.lastY);
				}
			}
			else if (this.scrollOffset > this.scrollY)
			{
				this.scrollOffset = this.scrollY;
			}
			this.lastDragY = n2;
		}
	}

	// 0 for the left soft key area, 1 for the right one, -1 elsewhere
	private static byte softKeyAt(final int n, final int n2)
	{
		// Both areas lie in the bottom text line of the screen and are two characters wide plus
		// margins; all bounds are strict.
		if (n > 14 && n2 > Screen.screenHeight - TextStyle.lineHeight && n < 14 + (TextStyle.charWidth << 1) && n2 < Screen.screenHeight)
		{
			return 0;
		}
		if (n > Screen.screenWidth - 14 - (TextStyle.charWidth << 1) && n2 > Screen.screenHeight - TextStyle.lineHeight && n < Screen.screenWidth - 5 && n2 < Screen.screenHeight)
		{
			return 1;
		}
		return -1;
	}

	/**
	 * Clears focus and stops the run command, then runs the close script and resets the timeout so
	 * it starts again on reopen.
	 */
	public final void close()
	{
		this.focused = null;
		this.running = false;
		if (this.closeTarget != null)
		{
			this.getDialog().runScript(this.closeTarget);
		}
		this.timeoutStart = 0L;
		// Clears the unread mark of the selected chat channel when the form's name is a suffix of
		// "chat".
		if (this.getName() != null && "chat".endsWith(this.getName()))
		{
			ChatMessages.unread[ChatMessages.selectedChannel] = false;
		}
	}

	/**
	 * True only when every bit of b is already set in flags.
	 */
	private boolean hasFlag(final byte b)
	{
		if ((this.flags | b) == this.flags)
		{
			return true;
		}
		return false;
	}

	public final  void parse(final Attributes attributes)
	{
		// The starting depth lets the child loop stop at this form's own end tag rather than a
		// nested one's.
		this.startDepth = attributes.getDepth();
		int n = -32768;
		int n2 = -32768;

		for (int count = attributes.getCount(), i = 0; i < count; ++i)
		{
			// A bad attribute value prints its stack trace and is skipped, leaving that setting at
			// its default.
			try
			{
				final String name = attributes.getName(i);
				final String value = attributes.getValue(i);
				if (name.equals("nm"))
				{
					this.name = value;
				}
				else if (name.equals("tl"))
				{
					this.title = value;
				}
				else if (name.equals("pic"))
				{
					Integer.parseInt(value);
				}
				else if (name.equals("w"))
				{
					// 37 is '%': a value such as "50%" on a 240-pixel-wide screen gives 120.
					if (value.indexOf(37) >= 0)
					{
						final String trim;
						this.width = (short)(Short.parseShort((trim = value.trim()).substring(0, trim.length() - 1)) * Screen.screenWidth / 100);
					}
					else
					{
						this.width = Short.parseShort(value);
					}
				}
				else if (name.equals("h"))
				{
					if (value.indexOf(37) >= 0)
					{
						final String trim;
						this.height = (short)(Short.parseShort((trim = value.trim()).substring(0, trim.length() - 1)) * Screen.screenHeight / 100);
					}
					else
					{
						this.height = Short.parseShort(value);
					}
				}
				else if (name.equals("x"))
				{
					if (value.indexOf(37) >= 0)
					{
						final String trim;
						n = Short.parseShort((trim = value.trim()).substring(0, trim.length() - 1)) * Screen.screenWidth / 100;
					}
					else
					{
						n = Short.parseShort(value);
					}
				}
				else if (name.equals("y"))
				{
					if (value.indexOf(37) >= 0)
					{
						final String trim;
						n2 = Short.parseShort((trim = value.trim()).substring(0, trim.length() - 1)) * Screen.screenHeight / 100;
					}
					else
					{
						n2 = Short.parseShort(value);
					}
				}
				else if (name.equals("pl"))
				{
					this.placement = value;
				}
				else if (name.equals("run"))
				{
					this.runCommand = value;
					this.running = true;
				}
				else if (name.equals("uncan"))
				{
					this.uncancellable = (value.equals("true"));
				}
				else if (name.equals("ob"))
				{
					this.commandBuffer.append(value);
				}
				else if (name.equals("lc"))
				{
					this.timeout = value;
				}
				else if (name.equals("ub"))
				{
					this.undoCount = Integer.parseInt(value);
				}
				else if (name.equals("uk"))
				{
					// Flags are ORed together, so repeated "uk" values accumulate.
					this.flags |= Integer.parseInt(value);
				}
				else if (name.equals("type"))
				{
					this.type = value;
				}
				else if (name.equals("open"))
				{
					this.openTarget = value;
					this.pendingOpen = true;
				}
				else if (name.equals("close"))
				{
					this.closeTarget = value;
				}
				else
				{
					name.equals("bg");
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		// An "sm" form is a fixed strip at the top, one text line tall and 80% of the screen wide,
		// starting at 10% of the width. It also clears fullMode, so canShowForms returns false
		// until setFullMode(true).
		if (this.type != null && this.type.equals("sm"))
		{
			n = Screen.screenWidth * 10 / 100;
			n2 = 2;
			this.width = (short)(Screen.screenWidth * 80 / 100);
			this.height = (short)(TextStyle.lineHeight + 4);
			FormNode.fullMode = false;
		}
		if (this.width == -32768)
		{
			this.width = (short)Screen.screenWidth;
		}
		if (this.height == -32768)
		{
			this.height = (short)Screen.screenHeight;
		}
		// sizes are given for a 12 pixel font and scaled to the current one
		if (this.width != Screen.screenWidth)
		{
			// Example: width 148 with charWidth 6 gives 28 + 120*6/12 + 2 = 90. Full-screen sizes
			// skip scaling so they stay full-screen.
			this.width = (short)(28 + (this.width - 8 - 2 - 18) * TextStyle.charWidth / 12 + 2);
		}
		if (this.height != Screen.screenHeight)
		{
			// Example: height 100 with lineHeight 14 gives topH 7 and 6 + 14 + 82*14/12 = 115.
			final int topH = (this.height - 2 - 2 + 2) / 14;

			int n3 = 6 + (topH << 1) + (this.height - 2 - 2 - (topH << 1)) * TextStyle.lineHeight / 12;
			this.height = (short)n3;
		}
		// Unset coordinates centre the form on the screen.
		if (n == -32768)
		{
			n = (short)(Screen.screenWidth - this.width >> 1);
		}
		if (n2 == -32768)
		{
			n2 = (short)(Screen.screenHeight - this.height >> 1);
		}
		// "ld" places the form in the bottom-left corner, 2 pixels from the edges.
		if (this.placement != null && this.placement.equals("ld"))
		{
			n = 2;
			n2 = (short)(Screen.screenHeight - this.height - 2);
		}
		if (!this.isFullScreen())
		{
			// A window that runs off the screen is resized to the screen minus 4 pixels and pinned
			// 2 pixels from the edge.
			if (n + this.width > Screen.screenWidth)
			{

				this.width = (short)(Screen.screenWidth - 4);
        n = 2;
			}
			if (n2 + this.height > Screen.screenHeight)
			{
				this.height = (short)(Screen.screenHeight - 4);
        n2 = 2;
			}
		}
		if (this.hasFlag((byte)16))
		{
			n -= 2;
			n2 = (short)(Screen.screenHeight - this.height - 2);
		}
		// read the child elements up to this form's end tag
		do
		{
			attributes.next();
			final String tag = attributes.getTagName();

			// Text is handed to parseText on every event, before the tag is checked.
			parseText(attributes);

			// Event types 2 and 3 are start and end tags. Every handled child must leave the
			// reader on its own end tag, which expect then checks.
			if (attributes.getEventType() == 2)
			{
				if (tag.equals("form"))
				{
					// Each nested form shares this form's navigator and listener and is stored
					// before it parses itself.
					FormNode formNode = new FormNode(this.navigator, this.listener);
					this.subForms.addElement(formNode);

					formNode.parse(attributes);
				}
				else if (tag.equals("up"))
				{
					this.hasUp = true;
					final String attribute;
					if ((attribute = attributes.getAttribute((String) null, "w")) != null)
					{
						this.clipWidth = Short.parseShort(attribute);
					}
					final String attribute2;
					if ((attribute2 = attributes.getAttribute((String) null, "h")) != null)
					{
						this.clipHeight = Short.parseShort(attribute2);
					}
					final String attribute3;
					if ((attribute3 = attributes.getAttribute((String) null, "t")) != null)
					{
						// Only the first character of "t" is kept; setPosition reads it as the
						// side for the "up" area.
						this.alignment = (byte)attribute3.charAt(0);
					}
					seekTag(attributes, tag);
				}
				else if (tag.equals("s"))
				{
					attributes.next();
					final String s = attributes.getText();
					// The text inside "s" becomes this form's script, replacing the blank one
					// getDialog would create.
					this.dialog = new Args();
					this.dialog.setScript(s);
					this.dialog.setCommands(new ScriptCommands(this));
					seekTag(attributes, tag);
				}
				else
				{
					parseChild(attributes);
				}
				attributes.expect(3, null, tag);
			}
		}
		while (attributes.getEventType() != 3 || !attributes.getTagName().equals("form") || this.startDepth != attributes.getDepth());

		// Position is set last because it depends on the title and the "up" area read above.
		this.setPosition(n, n2);
	}

	/**
	 * True when this form or any form stacked above it fills the screen.
	 */
	public final boolean isActive()
	{
		FormNode formNode = this;
		while (!formNode.isFullScreen())
		{
			if (formNode.next == null)
			{
				return false;
			}
			formNode = formNode.next;
		}
		return true;
	}

	public final FormNode getLast()
	{
		FormNode formNode;
		for (formNode = this; formNode.next != null; formNode = formNode.next)
		{
		}
		return formNode;
	}

	public final FormOwner getOwner()
	{
		return this.owner;
	}

	/**
	 * Works on a copy, so commandBuffer keeps its text for the next call. The first ':'-separated
	 * token runs as a script, and a second token of "0" keeps the form open. For example, "doIt:0"
	 * runs doIt and stays open, while an empty buffer just removes the form.
	 */
	public final void executeCommand()
	{
		StringBuffer buffer;
		if ((buffer = new StringBuffer(this.commandBuffer.toString())).length() != 0)
		{
			this.getDialog().runScript(ActionItem.readToken(buffer, ':'));
			if ("0".equals(ActionItem.readToken(buffer, ':')))
			{
				return;
			}
		}
		this.removeSelf();
	}

	public final boolean isFullScreen()
	{
		if (this.width == Screen.screenWidth && this.height == Screen.screenHeight)
		{
			return true;
		}
		return false;
	}

	public final Node getFocused()
	{
		return this.focused;
	}

	/**
	 * Also resets tickCount and suspends the Screen whenever forms are turned off.
	 */
	public static void setFullMode(final boolean b)
	{
		FormNode.fullMode = b;
		FormNode.tickCount = 0;
		Screen.setSuspended(!b);
	}

	/**
	 * Checks only the forms stacked above this one, not this form itself, by exact name.
	 */
	public final FormNode findNext(final String s)
	{
		FormNode parent = this;
		while (true)
		{
			if ((parent = parent.next) == null)
			{
				break;
			}
			if (s.equals(parent.getName()))
			{
				return parent;
			}
		}
		return null;
	}

	public final FormNode findForm(final String s)
	{
		if (this.navigator.getScreen() != null)
		{
			return this.navigator.getScreen().searchForm(s);
		}
		return null;
	}

	/**
	 * Case-insensitive, depth-first search: each form in the next chain is tested, then its
	 * sub-forms, before moving to the next form.
	 */
	private FormNode searchForm(final String s)
	{
		FormNode formNode = this;
		while (formNode.name == null || !formNode.name.toLowerCase().equals(s.toLowerCase()))
		{
			for (int size = formNode.subForms.size(), i = 0; i < size; ++i)
			{
				final FormNode formNode2;
				if ((formNode2 = ((FormNode) formNode.subForms.elementAt(i)).searchForm(s)) != null)
				{
					return formNode2;
				}
			}
			if (formNode.next == null)
			{
				return null;
			}
			formNode = formNode.next;
		}
		return formNode;
	}

	/**
	 * Works out the content area: scrollX and scrollY are its origin, lastX and lastY its size.
	 * Example: a 240×320 full-screen form with a title and lineHeight 14 ends at origin (8, 22)
	 * and size 224×279.
	 */
	public final void setPosition(final int n, final int n2)
	{
		this.posX = (short)n;
		this.posY = (short)n2;
		this.scrollX = this.posX;
		this.lastX = this.width;
		this.scrollY = this.posY;
		this.lastY = this.height;
		final byte lineHeight = TextStyle.lineHeight;
		if (this.isFullScreen())
		{
			if (this.title != null)
			{
				this.scrollY += lineHeight + 6;
				this.lastY -= lineHeight + 6;
			}
			// Full-screen forms keep 17 pixels at the bottom for the corner icons.
			this.lastY -= 17;
		}
		else
		{
			if (this.title != null)
			{
				this.scrollY += lineHeight + 6;
				this.lastY -= lineHeight + 6;
			}
			else
			{
				this.scrollY += 2;
				this.lastY -= 2;
			}
		}
		// 'b', 'l', 'r' and 't' place the "up" area at the bottom, left, right or top
		if (this.alignment != 110)
		{
			switch (this.alignment)
			{
			// 't': the area sits on top of the content, which moves down by its height.
			case 116:
			{
				this.lastY -= this.clipHeight;
				this.clipY = this.scrollY;
				this.scrollY += this.clipHeight;
				this.clipX = this.scrollX;
				this.clipWidth = (short)(this.width - 2);
				break;
			}
			// 'b': the area takes the bottom of the content, and the content shrinks to make room.
			case 98:
			{
				this.lastY -= this.clipHeight;
				this.clipX = (short)(this.posX + 2);
				this.clipY = (short)(this.scrollY + this.lastY);
				this.clipWidth = (short)(this.width - 4);
				break;
			}
			// 'l': the content moves right by the area's width, and the area spans the full
			// content height.
			case 108:
			{
				this.clipX = this.scrollX;
				this.scrollX += this.clipWidth;
				this.lastX -= this.clipWidth;
				this.clipY = this.scrollY;
				this.clipHeight = this.lastY;
				break;
			}
			case 114:
			{
				this.lastX -= this.clipWidth;
				this.clipX = (short)(this.scrollX + this.lastX);
				this.clipY = this.scrollY;
				this.clipHeight = this.lastY;
				break;
			}
			}
		}
		// 8-pixel side and 2-pixel top and bottom padding, then the scroll position resets to the
		// top.
		this.scrollX += 8;
		this.lastX -= 16;
		this.scrollY += 2;
		this.lastY -= 4;
		this.scrollOffset = this.scrollY;
	}

	public final void setFocused(final Node focused)
	{
		this.focused = focused;
		if (focused != null)
		{
			// Scrolls the view so a newly focused node above or below it comes into sight; nodes
			// at y 0 or less are not scrolled to.
			if (focused.posY > 0 && focused.posY < this.scrollY)
			{
				this.scrollOffset += this.scrollY - focused.posY;
			}
			if (focused.posY > this.scrollY + this.lastY)
			{
				this.scrollOffset -= focused.posY - (this.scrollY + this.lastY) + TextStyle.lineHeight;
			}
		}
	}

	public final void setNext(final FormNode next)
	{
		if (next != null)
		{
			// Links the new form back to this one and queues its open script for its first frame.
			next.owner = this;
			next.pendingOpen = true;
			// "fw" forms open next to the focused item
			if (next.placement != null && next.placement.equals("fw"))
			{
				if (this.focused != null)
				{
					final short posX = this.focused.posX;
					final short posY = this.focused.posY;
					int x;
					// Opens 10 pixels right of and below the focused item, moving left by the new
					// form's width if it would overflow. For example, with the item at x 200, a
					// width of 80 and a 240-pixel screen, left becomes 130. The top is capped so
					// the bottom stays 23 pixels above the screen edge.
					final int n = (x = posX + 10) - next.width;
					final int y = posY + 10;
					final int maxTop = Screen.screenHeight - 16 - 7 - next.height;
					short left = (short)((x + next.width > Screen.screenWidth) ? n : x);
					short top = (short)((y < maxTop) ? y : maxTop);
					if (left < 0)
					{
						left = 0;
					}
					if (top < 0)
					{
						top = 0;
					}
					next.setPosition(left, top);
				}
			}
			// Whatever was stacked above the incoming form is dropped, so it becomes the end of
			// the chain.
			next.setNext((FormNode)null);
		}
		this.next = next;
	}

	public final FormNode getNext()
	{
		return this.next;
	}

	public final void setOwnerNode(final FormOwner o)
	{
		// A Screen owner also records this form as its active form.
		if (o != null && o instanceof Screen)
		{
			((Screen)o).currentScreen = this;
		}
		this.owner = o;
	}

	public static boolean canShowForms()
	{
		if (FormNode.fullMode && Game.state != 8)
		{
			return true;
		}
		return false;
	}

	/**
	 * Created on first use with a blank script, so runScript always has a target.
	 */
	public final Args getDialog()
	{
		if (this.dialog == null)
		{
			(this.dialog = new Args()).setScript(" ");
			this.dialog.setCommands(new ScriptCommands(this));
		}
		return this.dialog;
	}

	public final void notifyListener(final Node node, final String s)
	{
		if (this.listener != null)
		{
			this.listener.handleCommand(node, s);
		}
	}

	public final void back()
	{
		this.removeSelf();
	}

	/**
	 * Owner and next are read before close runs. The owner is then linked to this form's
	 * next form, which splices this form out of the chain.
	 */
	private void removeSelf()
	{
		final FormOwner owner = this.owner;
		final FormNode next = this.next;
		this.close();
		if (owner != null)
		{
			owner.setNext(next);
		}
		// Cuts this form's own link so it no longer holds the forms that were above it.
		this.setNext((FormNode)null);
	}

}
