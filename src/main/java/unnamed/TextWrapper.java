/*
 * Splits a text into lines and pages by rewriting its separators, then draws one page at a time
 * with a four-pass black outline and an optional gradual reveal. layoutLines must run first: it
 * copies the text into chars, turns spaces or '|' into '|' or '^' where a line or page overflows,
 * and fills pageStarts. drawPage then selects currentPage, uses measureHeight for vertical
 * alignment and hands the page slice to drawLine, which passes it to drawText. allFits, position
 * and step carry the reveal state across successive drawPage calls, and drawPageArrows reads
 * currentPage and lastPage.
 */
package unnamed;

/**
 * Wraps text into lines ('|') and pages ('^') and draws it with an outline.
 */
public final class TextWrapper
{
   /**
    * True once a reveal has reached the end of the text or a page break; drawPage then draws the
    * whole page instead of a growing prefix.
    */
   public boolean allFits = true;
   /**
    * Working copy of the laid-out text, whose separators layoutLines rewrites in place.
    */
   public char[]  chars   = new char[1536];
   public int    currentPage;
   public int    gap;
   public int    lastPage;
   /**
    * Index in chars where each page begins, followed by one end sentinel, so page p runs from
    * pageStarts[p] up to pageStarts[p + 1].
    */
   public int[]   pageStarts = new int[12];
   /**
    * Number of characters drawn so far while allFits is false.
    */
   public int    position;
   /**
    * Set by layoutLines to its pageHeight argument, not the wrap width, and used by drawPage as
    * the height to align against.
    */
   public int    maxWidth;
   public int    lineHeight;
   /**
    * Alternates between 1 and 2, so position grows by 2, 1, 2, 1 on successive drawPage calls.
    */
   public int    step;

   public TextWrapper()
   {
      this.gap = 0;
      this.step = 1;
   }

   private static short charWidth(char c)
   {
      // The cast makes chars above 32767 negative, so they also fall into the 18-pixel case.
      short code = (short) c;

      if (code < 0 || code > 127)
         return 18;

      if ((code >= 48 && code <= 57) || (code >= 97 && code <= 122))
      {
         if (code == 105 || code == 108) return 6;
         if (code == 109) return 15;
         return 12;
      }

      if (code == 64) return 18;
      if (code >= 65 && code <= 90)
      {
         if (code == 73) return 6;
         return 12;
      }

      if (code == 46 || code == 40 || code == 41 || code == 47 || code == 45
            || code == 91 || code == 93 || code == 58)
         return 6;

      if (code == 35 || code == 42) return 12;

      return 18;
   }

   public final short drawText(String text, int baseX, int y, int flags,
                               int limit, boolean ignorePageBreaks)
   {
      // On platform 8 one fixed prompt text is swapped for another before drawing.
      if (Game.platform == 8 && text.equals("\u6309\u4efb\u610f\u952e"))
         text = "\u6309\u5bfc\u822a\u4e2d\u95f4\u952e";

      int totalLength = text.length();
      int drawLimit = totalLength;
      short lineWidth = 0;
      int lineStart = -1;

      // Bit 16 lifts y by a full line height and bit 4 by half of it; 16 wins if both are set.
      if ((flags & 20) != 0)
      {
         if ((flags & 16) != 0) y -= this.lineHeight;
         else if ((flags & 4) != 0) y -= this.lineHeight >> 1;
      }

      int penX = baseX;
      // A limit at or past the end shows the whole text, so the reveal counts as complete; a limit
      // of -1 also draws everything.
      if (limit >= totalLength)
      {
         limit = totalLength;
         allFits = true;
      }
      if (limit != -1) drawLimit = limit;

      if (ignorePageBreaks) text = text.replace('^', '|');

      // The extra pass at i == drawLimit flushes the last line, which has no separator after it.
      for (int i = 0; i < drawLimit + 1; i++)
      {
         // '|' ends a line, '^' ends a page
         if (i == drawLimit || text.charAt(i) == '|' || text.charAt(i) == '^')
         {
            // lineWidth now holds the summed width of the line about to be drawn, so bit 1
            // right-aligns it at baseX and bit 8 centres it; a 60-pixel line with bit 8 starts at
            // baseX - 30.
            if ((flags & 9) != 0)
            {
               if ((flags & 1) != 0) penX -= lineWidth;
               else if ((flags & 8) != 0) penX -= lineWidth >> 1;
            }

            for (int ci = lineStart + 1; ci < i; ci++)
            {
               char c = text.charAt(ci);
               if (c == ' ')
               {
                  penX += 6;
               }
               else
               {
                  // black outline, then the glyph itself
                  Game.graphics.setColor(0);
                  Game.graphics.drawChar(c, penX - 1, y + 1, 20);
                  Game.graphics.drawChar(c, penX - 1, y - 1, 20);
                  Game.graphics.drawChar(c, penX + 1, y + 1, 20);
                  Game.graphics.drawChar(c, penX + 1, y - 1, 20);
                  Game.graphics.setColor(231, 211, 132);
                  Game.graphics.drawChar(c, penX, y, 20);
                  penX += charWidth(c);
               }
            }

            penX = baseX;
            y += this.lineHeight + this.gap;
            lineStart = i;
            // lineWidth is reset only on '|', so after the final flush it still holds the last
            // line's width, which is returned.
            if (i < drawLimit && text.charAt(i) == '|') lineWidth = 0;
            if (i < drawLimit && text.charAt(i) == '^')
            {
               // Reaching a page break within the limit counts as fully shown, and only the text
               // before the first '^' is drawn.
               if (limit > i) allFits = true;
               return lineWidth;
            }
         }
         else
         {
            if (i >= drawLimit) continue;

            char c = text.charAt(i);
            if (c == ' ') lineWidth += 6;
            else lineWidth += charWidth(c);
         }
      }

      return lineWidth;
   }

   public final short drawLine(int textId, int x, int y, int flags,
                               Camera cam, int limit, boolean ignorePageBreaks)
   {
      // For textId -1 the slice includes the page's trailing '^', which stops drawText there.
      int lineIndex = this.currentPage;
      int start = this.pageStarts[lineIndex];
      int end = this.pageStarts[lineIndex + 1];
      int len = end - start;
      char[] buffer;

      if (textId == -1)
      {
         buffer = new char[len];
         System.arraycopy(this.chars, this.pageStarts[lineIndex], buffer, 0, len);
      }
      else
      {
         buffer = getText(textId).toCharArray();
      }

      return drawText(new String(buffer), x, y, flags, limit, ignorePageBreaks);
   }

   /**
    * pageHeight is the height budget of a page. The text must fit the 1536-char buffer and
    * make at most 10 page breaks, as pageStarts has 12 slots.
    */
   public final void layoutLines(int textId, int maxWidth, int pageHeight)
   {
      char[] source = Game.texts[textId].toCharArray();
      short currentWidth = 0;
      short lastWidth = 0;
      this.maxWidth = pageHeight;

      this.lastPage = 0;
      this.pageStarts[this.lastPage] = 0;
      this.currentPage = 0;
      int totalLength = source.length;

      System.arraycopy(source, 0, this.chars, 0, totalLength);
      int currentLineSpace = -1;
      // lineY is the height already used on the page, counting the first line.
      int lineY = this.lineHeight;
      int charCount = 0;

      for (charCount = 0; charCount < totalLength; charCount++)
      {
         if (this.chars[charCount] == '|')
         {
            lineY += this.lineHeight + this.gap;
            // An explicit line break that overflows the page is promoted to a page break.
            if (lineY > pageHeight)
            {
               this.chars[charCount] = '^';
               this.pageStarts[++this.lastPage] = charCount + 1;
               lineY = this.lineHeight;
            }

            currentWidth = 0;
            currentLineSpace = -1;
         }
         else if (this.chars[charCount] == '^')
         {
            this.pageStarts[++this.lastPage] = charCount + 1;
            currentWidth = 0;
            currentLineSpace = -1;
            lineY = this.lineHeight;
         }
         else
         {
            // Width is checked before the current character is added; the break goes at the last
            // space seen on this line, and a line with none yet runs on to its first space.
            if (currentWidth > maxWidth && currentLineSpace >= 0)
            {
               // break at the last space; a page break if the page is full
               lineY += this.lineHeight + this.gap;
               if (lineY > pageHeight)
               {
                  this.chars[currentLineSpace] = '^';
                  this.pageStarts[++this.lastPage] = currentLineSpace + 1;
                  lineY = this.lineHeight;
               }
               else
               {
                  this.chars[currentLineSpace] = '|';
               }

               // lastWidth is the width before the space, so the new line keeps the space's 6
               // pixels plus the word after it; for "ab cd" the total is 24 + 6 + 24 = 54, and
               // breaking leaves 54 - 24 = 30.
               currentWidth = (short) (currentWidth - lastWidth);
               currentLineSpace = -1;
            }
            if (this.chars[charCount] == ' ')
            {
               currentLineSpace = charCount;
               lastWidth = currentWidth;
               currentWidth = (short) (currentWidth + 6);
            }
            else
            {
               currentWidth = (short) (currentWidth + charWidth(this.chars[charCount]));
            }
         }
      }

      // End sentinel, so the last page's slice can be taken from pageStarts[page + 1].
      this.pageStarts[this.lastPage + 1] = charCount;
   }

   public final void drawPage(int pageNo, int x, int y, int align, Camera cam)
   {
      this.currentPage = pageNo;
      // measureHeight counts only separators, so a three-line page reports two line steps.
      int height = measureHeight(-1);
      if ((align & 20) != 0)
      {
         // Alignment shifts by the difference between that height and the page height stored by
         // layoutLines.
         if ((align & 16) != 0) y -= height - maxWidth;
         else if ((align & 4) != 0) y -= (height - maxWidth) >> 1;
      }

      if (this.allFits)
      {
         drawLine(-1, x, y, align, cam, -1, false);
      }
      else
      {
         drawLine(-1, x, y, align, cam, this.position, false);
         // With position at 0 and step at 1, successive calls draw 0, then 2, 3, 5, 6 characters,
         // and so on.
         this.step = 3 - this.step;
         this.position += this.step;
      }
   }

   public final void setLayout(byte layout, int spacing)
   {
      // Both known layouts use 23-pixel lines; any other value leaves lineHeight and gap
      // unchanged.
      switch (layout)
      {
         case 0:
            this.lineHeight = 23;
            this.gap = spacing - 6;
            break;
         case 1:
            this.lineHeight = 23;
            this.gap = spacing - 5;
         default:
            break;
      }
   }

   public final void drawPageArrows(int x, int y)
   {
      // The clip is saved so it can be restored after each half-arrow.
      int cx = Game.graphics.getClipX();
      int cy = Game.graphics.getClipY();
      int cw = Game.graphics.getClipWidth();
      int ch = Game.graphics.getClipHeight();
      int imgWidth = Game.arrowImage.getWidth();
      int imgHeight = Game.arrowImage.getHeight();

      if (this.currentPage > 0)
      {
         // When an earlier page exists, only the left half of arrowImage shows, just right of x.
         Game.graphics.clipRect(x + 5, y - 8, imgWidth / 2, imgHeight);
         Game.graphics.drawImage(Game.arrowImage, x + 5, y - 8, 20);
         Game.graphics.setClip(cx, cy, cw, ch);
      }

      if (this.currentPage < this.lastPage)
      {
         Game.graphics.clipRect(x - 5 - 18, y - 8, imgWidth / 2, imgHeight);
         // The image is shifted left by half its width so the clip window shows its right half,
         // left of x, when a later page exists.
         Game.graphics.drawImage(Game.arrowImage, x - 5 - 18 - imgWidth / 2, y - 8, 20);
         Game.graphics.setClip(cx, cy, cw, ch);
      }
   }

   public final int measureHeight(int textId)
   {
      int lineIndex = this.currentPage;
      int len = this.pageStarts[lineIndex + 1] - this.pageStarts[lineIndex];
      char[] buffer;

      if (textId == -1)
      {
         buffer = new char[len];
         System.arraycopy(this.chars, this.pageStarts[lineIndex], buffer, 0, len);
      }
      else
      {
         buffer = getText(textId).toCharArray();
      }

      int total = 0;
      int length = buffer.length;

      // Each '|' adds one line step, and scanning stops at the first '^', so measuring a whole
      // text covers only its first page.
      for (int i = 0; i < length; i++)
      {
         if (buffer[i] == '|')
         {
            total += this.lineHeight + this.gap;
         }

         if (buffer[i] == '^')
         {
            break;
         }
      }

      return total;
   }

   public static String getText(int textId)
   {
      return Game.texts[textId];
   }
}
