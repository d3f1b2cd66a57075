/*
 * Holds a scripted dialogue and turns it into pages on screen. Parallel per-entry arrays say who
 * speaks each text. layoutText splits the current text into one page of wrapped lines while it
 * parses newline, skip, choice and colour markers, and draw paints that page with portrait, box,
 * arrow and coloured segments. layoutText must run before draw for each new page, because only it
 * fills lines, choiceValues, colorCodes and colorPositions. Callers ask for the next page by
 * raising pageState and reveal text by raising visibleChars; a choice line sets context.mode to
 * 411, and the end of all texts resets everything and sets it to 401.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DialogueState {
	GameContext context;
	boolean dirty = false; // 是否正在布局文字
	int width, height; // 对话框宽度、高度
	int offsetX, offsetY; // 对话框左上角位置

	int alignment; // 对话模式。0：对话文字框跟随角色头像。1：屏幕最下边显示。2：全屏显示。

	int placement; // 对话框位置。0：底边压住角色头像显示，1：顶边压住角色头像显示。

	boolean pendingSound = true; // 语音待播放标志位

	short previousSpeaker = -1; // 上一句对话者ID，用于连续对话时跳过对话框的展开效果

	boolean centered; // 为true时全屏模式下不逐行居中

	byte[] entryTypes; // 发言方式：1：扬声器，2：角色

	short[] entryIds; // 发言方ID，可能是传声器的ID，也可能是角色ID

	short[] entryOwners; // 一句对话对应的站队编号

	short[] entryTargets; // 一句对话对应的角色ID，-1表示传声器

	short[] entryVoices; // 一句对话对应的语音编号

	short[] entryLinks; // 一句对话对应的角色状态值，说完后置为-1并写回角色

	byte[] entryAnchors; // 浮动窗口显示位置，0：底边压住头像，1：顶边压住头像。

	byte[] entryAlignments;

	private boolean active = false; // 分支对话选择框

	private short selectedIndex = -1; // 分支对话选择框

	StringBuffer[] texts; // 一句对话情节文字内容

	int visibleChars = 0; // 本页已显示的字符数

	int currentIndex = 0; // texts[]的下标

	int pageState = 0; // 请求布局的页号，大于pagesShown时重新布局

	private int pagesShown = -1; // 已布局的页数

	private int scanOffset = 0; // 布局本页时字符扫描位置、新一页起始位置

	private int nextScanOffset = 0; // 布局下一页时字符扫描位置、下一页起始位置

	private Vector colorNames; // 对话文字所用颜色

	private Vector colorOffsets; // 改变颜色的起始位置

	/**
	 * Compacted from colorNames and colorOffsets at the end of each page layout, with one entry
	 * per distinct page-wide character offset in non-decreasing order; null when the page has no
	 * colour marker.
	 */
	StringBuffer[] colorCodes; // 对话文字所用颜色

	int[] colorPositions; // 改变颜色的起始位置

	int hasSpeakerLabel = 0; // 第一行带“：”说话人标识且不是主角时为1，否则为0

	int currentColor = 0xffffff; // 当前文字使用的颜色

	int defaultColor = 0xffffff; // 默认文字颜色

	/**
	 * One slot per page line: -1 when the line is not a choice, otherwise the value parsed from
	 * its |value^ marker.
	 */
	int[] choiceValues; // 分支对话选项值

	int selectedChoice = 0; // 当前选中的选项

	int totalChars = 0; // 本页字符总数

	int lineIndex = 0; // 当前在写第几行。

	StringBuffer[] lines; // 剧情文字缓冲区

	int frameCount = 0; // 头像动画已经循环的次数

	int frameIndex = 0; // 动画帧序号

	/**
	 * Starts in full-screen mode with the box flush against the screen bottom; e.g. lineHeight 12,
	 * lineSpacing 2, maxLines 3 and paddingY 4 give a height of 14*3-2+8 = 48.
	 */
	public DialogueState(GameContext gc) {
		this.context = gc;
		width = gc.screenWidth;
		height = (gc.lineHeight + gc.lineSpacing) * gc.maxLines - gc.lineSpacing + (gc.paddingY << 1);
		alignment = 2; // 默认全屏模式
		offsetX = 0;
		offsetY = gc.screenHeight - height;
		lines = new StringBuffer[gc.maxLines];
	}

	public final void draw() {
		// texts is null before any dialogue is loaded and after reset, so nothing is drawn then.
		if (texts == null) {
			return;
		}

		short entryId;
		byte entryType; // 头像类型

		// 播放当前对话者的语音
		if ((entryId = entryOwners[currentIndex]) >= 0) {
			// layoutText sets pendingSound on each positioned page and this clears it, so the
			// voice plays once per page, only for entries owned by the current map and with a
			// non-zero voice.
			if (entryId == context.mapId && entryVoices[currentIndex] != 0 && pendingSound) {
				context.eventRunner.applyEffect(0, 0, context.mapId, entryTargets[currentIndex], 2, entryVoices[currentIndex], false);
				pendingSound = false;
			}
		}

		// Local copies let the unfolding effect change position and size without touching the
		// stored geometry.
		int offsetY = this.offsetY;
		int viewportWidth = this.width;

		int scaleWidthPercent = 100;

		// 新一页开始或跟随头像时换了说话人，对话框高度逐帧展开
		if (visibleChars >= 7 || (pageState  != 0 && (alignment != 0 || entryTargets[currentIndex] == 0 || previousSpeaker == entryTargets[currentIndex]))) {
			// Full height once seven characters are shown, or on a later page unless the box
			// follows a portrait whose speaker changed; otherwise the height grows with
			// visibleChars.
			;
		} else if (visibleChars == 0) {
			scaleWidthPercent = 20;
		} else if (visibleChars == 1) {
			scaleWidthPercent = 30;
		} else if (visibleChars == 2) {
			scaleWidthPercent = 50;
		} else if (visibleChars == 3) {
			scaleWidthPercent = 70;
		} else if (visibleChars == 4) {
			scaleWidthPercent = 80;
		} else if (visibleChars == 5) {
			scaleWidthPercent = 90;
		} else if (visibleChars >= 6) {
			scaleWidthPercent = 100;
		}
		// The extra 5 pixels apply at every step; e.g. 50 percent of height 48 gives 24+5 = 29.
		int viewportHeight = scaleWidthPercent * this.height / 100 + 5;

		int cx;
		{ // 计算对话框的显示位置
			cx = offsetX + (width >> 1);
			int clip_x = cx - (viewportWidth >> 1);
			// Keeps the box centred on its resting middle line; for height 48 and viewport 29
			// offsetY moves down by 24-14 = 10.
			offsetY += (height >> 1) - (viewportHeight >> 1); // 对话框以中线为基准展开。

			// 屏幕底部模式下，对话框底边固定
			if (alignment == 1)
				offsetY = this.offsetY + height - viewportHeight;
			// viewportWidth equals width here, so this left edge always equals offsetX.
			cx = clip_x;

			/** 绘制角色头像 */
			if ((entryId = entryIds[currentIndex]) >= 0 && alignment != 2) {
				entryType = entryTypes[currentIndex];
				if (entryType == 1) { // 发言方式：1.传声器，2.角色。
					int posX_1 = cx;
					if (hasSpeakerLabel == 1) { // 带说话人标识时，头像靠右显示
						posX_1 += viewportWidth - context.speakerIcons.widths[entryId];
					}
					context.drawImage(context.speakerIcons.images[entryId][0], posX_1, offsetY - context.speakerIcons.heights[entryId], Graphics.TOP | Graphics.LEFT);
				} else if (entryType == 2) {
					if (entryId >= 0) {
						int posX_2 = cx;
						if (hasSpeakerLabel == 1) { // 带说话人标识时，头像靠右显示
							posX_2 += viewportWidth - context.portraitAnims.widths[entryId];
						}
						// 控制头像动画帧
						int numberOfFrames = context.portraitAnims.cells[entryId].length;
						context.drawAnimFrame(context.portraitSprites, entryId, frameIndex, posX_2, offsetY - context.portraitAnims.heights[entryId]);
						// Frames play in order and frameCount counts completed cycles; once it
						// reaches the entry's loop count (unless that count is -1) the last frame
						// is held. layoutText zeroes frameCount on each new page.
						if (frameCount >= context.portraitAnims.loops[entryId] && context.portraitAnims.loops[entryId] != -1) {
							frameIndex = numberOfFrames - 1;
						} else if (frameIndex == numberOfFrames - 1) {
							frameCount++;
							frameIndex = 0;
						} else {
							frameIndex++;
						}
					}
				}
			}
		}

		context.drawDialogBox(cx, offsetY, viewportWidth, viewportHeight, alignment);

		if (alignment == 0) {
			// 绘制消息框小箭头
			int arrowCenterX = context.mapObjects[entryTargets[currentIndex]].x - context.cameraX + 5;
			int arrowTopY = 0;

			// 底边压住角色头像
			if (placement == 0) {
				arrowTopY = offsetY + viewportHeight - 2;
				context.drawArrow(arrowCenterX, arrowTopY, 12, 12, 1, null);
			}
			// 顶边压住角色头像
			else {
				arrowTopY = offsetY - 10;
				context.drawArrow(arrowCenterX, arrowTopY, 12, 12, 0, null);
			}
		}

		int textDrawOffset = cx + context.paddingX; // 文字在x轴方向上的起始位置
		int y = offsetY + context.paddingY; // 文字在y轴方向上的起始位置
		// Uses the stored width, not the animated viewport, so the highlight bar keeps its size
		// while the box unfolds.
		int barWidth = width - (context.paddingX << 1); // 选项高亮条宽度
		int totalDrawn = lines.length;

		context.setTextShadow(false);

		int showedChars = visibleChars;
		int totalChars = 0; // 之前各行的字符数

		currentColor = defaultColor; // 当前文字使用的颜色
		int nextColorRange = 0; // 下一个颜色切换点的下标
		int colorRanges = 0; // 出现的颜色总数
		if (colorCodes != null) {
			colorRanges = colorCodes.length;
		}

		// 全屏模式下文字整体竖直居中
		if (alignment == 2) {
			// The subtraction happens before the shift; e.g. height 48 with two lines gives
			// (48-28+2)>>1 = 11, raised to paddingY if smaller.
			y = offsetY + Math.max(context.paddingY, height - (context.lineHeight + context.lineSpacing) * (lineIndex + 1) + context.lineSpacing >> 1);
		}
		// Stops once earlier lines account for every visible character, so lines not yet reached
		// are skipped.
		for (int line = 0; totalChars < showedChars && line < totalDrawn; line++) {
			if (alignment == 2 && !centered) { // 居中时，计算每行的偏移量
				int lineWidth = context.font.stringWidth(lines[line].toString());
				// Each line is centred on its own width, but never left of the padded box edge.
				textDrawOffset = Math.max(cx + context.paddingX, width - lineWidth >> 1);
			}

			// 绘制选中的分支选项高亮条
			if (choiceValues[line] >= 0 && line == selectedChoice) {
				int choiceHighlightColor = context.getHighlightColor();
				context.setColor(choiceHighlightColor);
				context.fillRect(textDrawOffset, y, barWidth, context.lineHeight);
			}

			// 切换到当前所用的文字颜色
			context.setColor(currentColor);
			int lineLength = lines[line].length();

			// 本行需要显示的字符数
			int countToDraw = Math.min(showedChars - totalChars, lineLength);

			if (colorCodes != null) {
				int drawX = textDrawOffset;
				int segStart;
				int segEnd;

				// colorPositions are page-wide offsets, so they are compared with
				// totalChars+segStart; e.g. positions {0,4} on a 10-char line draw chars 0-3 in
				// the first colour and 4-9 in the second.
				for (segStart = 0; segStart < countToDraw; segStart = segEnd) {
					// 已到达当前颜色切换点
					if (colorPositions[nextColorRange] <= totalChars + segStart) {
						// 换成该切换点的颜色
						currentColor = Integer.parseInt(colorCodes[nextColorRange].toString(), 16);
						segEnd = countToDraw;

						// 如果不是最后一个颜色切换点，本段画到下一个切换点为止
						if (nextColorRange < colorRanges - 1) {
							nextColorRange++;
							segEnd = Math.min(countToDraw, colorPositions[nextColorRange] - totalChars);
						}
					} else {
						// Before the next switch point the text keeps the current colour up to
						// that point.
						segEnd = Math.min(countToDraw, colorPositions[nextColorRange] - totalChars);
					}
					int segLength = 0;

					if ((segLength = segEnd - segStart) > 0) {
						String segment = lines[line].toString().substring(segStart, segEnd);
						context.setColor(currentColor);
						context.drawString(segment, drawX, y, Graphics.TOP | Graphics.LEFT);
						drawX += context.font.stringWidth(segment);
					}
				}
			} else { // 不带颜色切换的文字
				String lineText = lines[line].toString();
				if (countToDraw < lineLength) {
					lineText = lineText.substring(0, countToDraw);
				}
				context.drawString(lineText, textDrawOffset, y, Graphics.TOP | Graphics.LEFT);
			}

			// Adds the full line length even when it was only partly drawn, keeping later page
			// offsets aligned.
			totalChars += lineLength;
			y += context.lineHeight + context.lineSpacing;
		}
	}

	/**
	 * 布局一页文字，在满页、遇到分支选项或文字结束时停止。
	 * \n换行、^忽略、|分支选项（到^结束）、#RRGGBB改变文字颜色。
	 * @return 对话全部结束时返回false
	 */
	public final boolean layoutText() {

		String clip = null;
		StringBuffer choiceText;

		int canDraw = 1; // 0：对话已全部结束；1：对话未结束
		String tempColor; // 对话文字所用颜色

		// Width is fixed here because the wrap limit below depends on it.
		if  (alignment == 0) { // 跟随头像的信息框宽度不能太宽。
			width = context.screenWidth - 50;
		} else {
			width = context.screenWidth;
		}

		// Runs once per requested page not yet laid out; if pageState jumped ahead by more than
		// one, the pages in between are laid out and overwritten.
		while (pageState > pagesShown) {
			dirty = true;
			frameCount = 0;

			lineIndex = 0;
			int lineCount = lines.length;
			int lineWidth = 0; // 当前行已占用的宽度
			int maxLineWidth = width - (context.marginX << 1);

			// 新的一页，重置每行的分支选项值，-1表示无分支选项。
			choiceValues = new int[lineCount];
			selectedChoice = -1;
			for (int i = 0; i < lineCount; i++) {
				lines[i] = new StringBuffer();
				choiceValues[i] = -1;
			}

			pagesShown++; // 展示页数+1。
			scanOffset = nextScanOffset;

			int textLength = texts[currentIndex].length();

			// 当前这句已经布局完，切换到下一句
			if (scanOffset >= textLength) {
				scanOffset = 0;
				nextScanOffset = 0;
				// The link is set to -1 before the write-back, so the finished entry's speaker
				// receives -1 as its dialogId; target -1 means the hero.
				entryLinks[currentIndex] = -1;

				// 把这句话的状态值写回说话的角色
				if (entryOwners[currentIndex] == context.mapId) {
					// 判断是否为传声器
					if (entryTargets[currentIndex] == -1) {
						context.hero.dialogId = entryLinks[currentIndex];
					} else {
						context.mapObjects[entryTargets[currentIndex]].dialogId = entryLinks[currentIndex];
					}
				}

				// After the last entry everything is reset and the loop exits; reset sets mode
				// 401, so the positioning below is skipped and false is returned.
				if ((currentIndex + 1) >= texts.length) {
					canDraw = 0;
					reset();
					break;
				}
				currentIndex++;

				// 把下一句话的状态值写到说话的角色
				if (entryOwners[currentIndex] == context.mapId) {
					// 判断是否为传声器
					if (entryTargets[currentIndex] == -1) {
						context.hero.dialogId = entryLinks[currentIndex];
					} else {
						context.mapObjects[entryTargets[currentIndex]].dialogId = entryLinks[currentIndex];
					}
				}

				textLength = texts[currentIndex].length();
				previousSpeaker = entryTargets[currentIndex - 1]; // 记录上一句的说话人
			} else {
				previousSpeaker = entryTargets[currentIndex]; // 记录正在说话的人
			}

			// 布局一页文字
			int pos = scanOffset;
			colorNames = new Vector();
			colorOffsets = new Vector();

			// pos ends at the first character of the next page.
			for (; pos < textLength; pos++) {

				char ch;

				// A newline (10) ends the line; if no line is left, the page ends just after it.
				if ((ch = texts[currentIndex].charAt(pos)) == 10) {
					lineIndex++;
					lineWidth = 0;
					if (lineIndex >= lineCount) {
						pos = pos + 1;
						break;
					}
					continue;
				}

				else if (ch == 94) {
					continue;
				}

				// 分支选项：|值^
				else if (ch == 124) {
					choiceText = new StringBuffer();

					int choiceEnd = texts[currentIndex].toString().indexOf("^", pos);

					choiceText.append(texts[currentIndex].toString().substring(pos + 1, choiceEnd));

					choiceValues[lineIndex] = parseIndex(choiceText.toString());
					if (selectedChoice < 0) {
						selectedChoice = lineIndex;
					}

					// 进入分支选择状态
					context.mode = 411;
					centered = false;

					// 跳到'^'的位置
					pos = choiceEnd;

					// 切换到下一行
					lineIndex++;
					lineWidth = 0;
					if (lineIndex >= lineCount) {
						pos = pos + 1;
						break;
					}
					continue;
				} else if (ch == 35) { // 颜色切换：#RRGGBB
					if (texts[currentIndex].length() - pos >= 7) {
						tempColor = texts[currentIndex].toString().substring(pos + 1, pos + 7);
						// 替换部分颜色
						if (tempColor.equals("000000")) {
							tempColor = "ffffff";
						} else if (tempColor.equals("0000FF")) {
							tempColor = "00c7dd";
						} else if (tempColor.equals("FF0000")) {
							tempColor = "ff6f2a";
						}
						// 记录改变颜色的字符的位置、颜色
						colorOffsets.size();
						int colorOffset = 0;
						// Counts every character already on the page, i.e. the offset where the
						// next character will land.
						for (int i = 0; i <= lineIndex; i++) {
							colorOffset += lines[i].length(); // 本页到当前行为止的字符数
						}
						colorOffsets.addElement(new Integer(colorOffset));
						colorNames.addElement(new StringBuffer(tempColor));
						// 跳过颜色值
						pos += 6;
						continue;
					}
				}

				// 逐字拼装布局文字
				int charWidth = context.font.charWidth(ch);
				lineWidth += charWidth;
				if (lineWidth > maxLineWidth) { // 超出宽度，切换到下一行。
					lineIndex = lineIndex + 1;
					lineWidth = charWidth;
					if (lineIndex >= lineCount) {
						break;
					}
				}
				lines[lineIndex].append(ch);
			}

			// 记录停下来的位置，下一页从这里开始布局。
			nextScanOffset = pos;

			// colorCodes still holds the previous page here, so its last colour becomes the
			// starting colour of this page.
			if (colorCodes != null) {
				defaultColor = Integer.parseInt(colorCodes[colorCodes.length - 1].toString(), 16);
			}

			// 统计本页所有字的长度。
			lineCount = lines.length;
			totalChars = 0;
			for (int i = 0; i < lineCount; i++) {
				totalChars += lines[i].length();
			}
			// 有分支选项的一页一次显示完
			if (selectedChoice >= 0) {
				visibleChars = totalChars;
			}

			// 整理颜色切换点，同一位置的多个颜色只保留最后一个
			int colorCount;
			if ((colorCount = colorNames.size()) > 0) {
				colorCodes = new StringBuffer[colorCount];
				colorPositions = new int[colorCount];
				int slot = -1;
				for (int i = 0; i < colorCount; i++) {
					int colorOffset = ((Integer) colorOffsets.elementAt(i)).intValue();
					// 首次添加颜色，或者新位置与上一个不同，则使用新的下标。
					if (slot < 0 || colorOffset != colorPositions[slot]) {
						slot++;
					}
					if (slot >= 0) {
						colorPositions[slot] = colorOffset;
						colorCodes[slot] = (StringBuffer) colorNames.elementAt(i);
					}
				}
				// 截掉多余的数组尾部。
				slot++;
				StringBuffer[] cloneColorNames = new StringBuffer[slot];
				int[] cloneColorOffsets = new int[slot];
				for (int i = 0; i < slot; i++) {
					cloneColorNames[i] = colorCodes[i];
					cloneColorOffsets[i] = colorPositions[i];
				}
				colorCodes = cloneColorNames;
				colorPositions = cloneColorOffsets;
			} else {
				colorCodes = null;
				colorPositions = null;
			}

			clip = lines[0].toString();

			// Only a first line containing a full-width colon changes hasSpeakerLabel: three fixed
			// speaker prefixes give 0 and any other gives 1, moving the portrait to the right in
			// draw.
			if (clip.indexOf("：") != -1) {

				if (clip.startsWith("石破天：") || clip.startsWith("狗杂种：") || clip.startsWith("？？？：")) {
					hasSpeakerLabel = 0;
				} else {
					hasSpeakerLabel = 1;
				}
			}
		}

		// 计算对话框位置
		if (context.mode != 401) {
			int mode = alignment;
			pendingSound = true;
			if (mode == 0) {
				int target = entryTargets[currentIndex];

				// 说话角色在屏幕上的位置。
				int anchorX = context.mapObjects[target].x - context.cameraX;
				int anchorY = context.mapObjects[target].y - context.cameraY;

				width = context.screenWidth - 50;
				height = (context.lineHeight + context.lineSpacing) * context.maxLines - context.lineSpacing + (context.paddingY << 1);
				offsetX = anchorX - (width >> 1);

				placement = entryAnchors[currentIndex];
				// 底边压住角色。
				if (placement == 0) {
					offsetY = anchorY - height - 12;
				}
				// 顶边压住角色。
				else if (placement == 1) {
					offsetY = anchorY;
				}
				// Left overflow places the box at x 10; right overflow places it flush with the
				// right edge.
				if (offsetX < 0) {
					offsetX = 10;
				} else if (offsetX + width > context.screenWidth) {
					offsetX = context.screenWidth - width;
				}

				// 超出了屏幕上边，改为顶边压住角色
				if (offsetY < 0) {
					placement = 1;
					offsetY = anchorY;
				}
				// 超出了屏幕下边
				else if (offsetY + height > context.screenHeight) {
					placement = 0;
					offsetY = anchorY - height - 12;
				}
			} else if (mode == 1) { // 底边框
				width = context.screenWidth;
				height = (context.lineHeight + context.lineSpacing) * context.maxLines - context.lineSpacing + (context.paddingY << 1);
				offsetX = 0;
				offsetY = context.screenHeight - height;
			} else if (mode == 2) { // 全屏
				width = context.screenWidth;
				height = (context.lineHeight + context.lineSpacing) * context.maxLines - context.lineSpacing + (context.paddingY << 1);
				offsetX = 0;
				offsetY = (context.screenHeight - height) >> 1;
			}
		}
		return (canDraw == 1);
	}

	/**
	 * 剧情文字恢复初始状态
	 */
	private void reset() {

		// alignment -1 matches none of the layout modes, so boxes stay unpositioned until a caller
		// sets a mode; context.mode 401 marks the dialogue as finished.
		dirty = false;
		alignment = -1;
		placement = 0;
		centered = false;
		visibleChars = 0;
		currentIndex = 0; // texts[]下标
		pageState = 0;
		pagesShown = -1;
		scanOffset = 0;
		nextScanOffset = 0;
		colorNames = null;
		colorOffsets = null;
		colorCodes = null;
		colorPositions = null;
		hasSpeakerLabel = 0;

		defaultColor = 0xffffff;
		entryTypes = null;

		entryIds = null;
		texts = null;
		choiceValues = null;
		selectedChoice = 0;
		totalChars = 0;
		lineIndex = 0;
		context.mode = 401;
		context.dialogOffset = -100;
		active = false;
		selectedIndex = -1;
	}

	/**
	 * Reads the value of the highlighted choice row and then resets the whole dialogue, so it
	 * needs the choice page still loaded.
	 */
	public final int takeSelection() {
		int selected = choiceValues[selectedChoice];
		for (int i = 0; i < choiceValues.length; i++) {
			choiceValues[i] = -1;
		}
		reset();
		return selected;
	}

	/**
	 * 向下移动分支对话选择框
	 */
	public final void selectNext() {
		if (context.mode != 411) {
			return;
		}
		int count = choiceValues.length;
		// Jumps to the nearest choice row below; if none exists the selection stays where it is.
		for (int i = selectedChoice + 1; i < count; i++) {
			if (choiceValues[i] >= 0) {
				selectedChoice = i;
				break;
			}
		}
	}

	/**
	 * 向上移动分支对话选择框
	 */
	public final void selectPrevious() {
		if (context.mode != 411) {
			return;
		}
		// Jumps to the nearest choice row above; if none exists the selection stays where it is.
		for (int i = selectedChoice - 1; i >= 0; i--) {
			if (choiceValues[i] >= 0) {
				selectedChoice = i;
				break;
			}
		}
	}

	/**
	 * 解析分支对话选项值，无法解析时返回-1
	 */
	private static int parseIndex(String text) {

		// Any text that fails to parse gives -1, which draw and the selection methods treat as a
		// line without a choice.
		int value = -1;
		try {
			value = Integer.parseInt(text);
		} catch (Exception e) {
		}
		return value;
	}
}
