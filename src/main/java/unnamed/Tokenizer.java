package unnamed;

public final class Tokenizer {
    
    /**
     * token is the script runner's buffer, so Game.scriptRunner must exist first, and each token
     * read here is what lookupName sees.
     */
    public Tokenizer()
    {
        source = null;
        token = Game.scriptRunner.buffer;
    }
    
    /**
     * length is the count Game.readSource returns, and reading restarts at 0.
     */
    public final void setSource(String filename)
    {
        source = null;
        this.length = Game.readSource(filename, this);
        pos = 0;
    }
    
    
    private boolean atEnd()
    {
        return pos == length;        
    }
    
    
    private void skipBlockComment()
    {
        while (this.pos < this.length)
        {
            final char c = source[this.pos];
            if (c == '*' && this.pos < this.length && source[this.pos + 1] == '/')
            {                
                this.pos += 2;
                return;
            }
            this.pos++;
        }
    }

    
    /**
     * Leaves pos after the line break, treating \r as the start of a \r\n pair and so skipping two
     * characters.
     */
    private void skipLineComment()
    {
        while (this.pos < this.length)
        {
            final char c = this.source[this.pos];
            if (c == '\r')
            {
                this.pos += 2;
                return;
            }
            else if (c == '\n')
            {
                this.pos++;
                return;
            }
            this.pos++;
        }
    }

        
    /**
     * Stores the next character outside comments in current and moves past it; comments in a row
     * are skipped in turn, and false means the text ran out, possibly inside a comment.
     */
    private boolean readChar()
    {        
        if (this.pos == this.length)
        {
            return false;
        }
        
        char c;

        while (pos < length)
        {
            c = source[pos];            
            if (c == '/')
            {
                if (pos < length && source[pos + 1] == '*')
                {
                    pos += 2;
                    this.skipBlockComment();                    
                    continue;
                }
                if (pos < length && source[pos + 1] == '/')
                {
                    pos += 2;
                    this.skipLineComment();                    
                    continue;
                }                
            }      
            break;                
        }
        
        if (this.pos == this.length)
        {
            return false;
        }
        
        current = source[pos++];
        return true;        
    }
    

    /**
     * Reads until a non-whitespace character, then steps pos back onto it; line breaks count as
     * whitespace, so blank lines are passed over.
     */
    public final boolean skipWhitespace()
    {
        do
        {
            if (!readChar())
            {
                return false;
            }
        }while (current == ' ' || current == '\t' || current == '\n' || current == '\r');

        pos--;
        return true;
    }

    
    /**
     * Moves to the next non-blank character and sets tokenEnd to the next \r or \n, or to length;
     * false only when nothing remains. For "delay 1000\n" pos lands on d and tokenEnd on the \n.
     */
    public final boolean markTokenEnd()
    {
        this.skipWhitespace();
        
        if (this.atEnd())
        {
            return false;
        }
        this.tokenEnd = this.pos;
        while (this.tokenEnd < this.length)
        {
            final char c = this.source[this.tokenEnd];
            if (c == '\r' || c == '\n')
            {
                return true;
            }
            
            this.tokenEnd++;
        }
        return true;
    }


    /**
     * Copies characters until whitespace or tokenEnd, then ends token with '\0'. On "delay 1000"
     * successive calls give delay, then 1000 with pos at tokenEnd, then false.
     */
    public final boolean readToken()
    {
        int index = 0;

        if (pos >= tokenEnd)
        {
            return false;
        }
        
        while (pos < tokenEnd)
        {
            this.readChar();

            if (current == ' ' || current == '\t' || current == '\r' || current == '\n')
            {
                break;
            }
            this.token[index++] = current;
        }
        this.token[index] = '\0';
        return true;
    }

    
    /**
     * Like ScriptRunner's parseShort but starting at index start; only digits are read, and the
     * caller applies the sign.
     */
    public static short parseShort(final char[] data, int start)
    {
        short result = 0;
        char c;
        while ((c = data[start++]) != '\0')
        {
            result = (short)(result * 10);
            result += (c - '0');
        }
        return result;
    }

    
    /**
     * Reads the rest of the source as numbers split by commas or line breaks, ignoring spaces and
     * tabs and skipping empty fields; a leading - negates. At most 512 values fit, and the result
     * is trimmed to the count read: "3, -7\n12" gives {3, -7, 12}.
     */
    public final short[] readShortList()
    {
        final short[] buf = new short[512];

        int index = 0;
        int tokenLength = 0;

        while (this.atEnd() == false)
        {
            final boolean last = this.readChar() && this.pos == this.length;
            if (this.current == ',' || this.current == '\r' || this.current == '\n' || this.pos == this.length)
            {
                // The source's last character, when it is no separator, ends the last value.
                if (last && this.current > ' ' && this.current != ',')
                {
                    this.token[tokenLength++] = this.current;
                }
                if (tokenLength == 0)
                {
                    continue;
                }

                this.token[tokenLength] = '\0';

                int start = 0;
                short sign = 1;
                if (this.token[0] == '-')
                {
                    sign = -1;
                    start = 1;
                }

                buf[index++] = (short)(parseShort(this.token, start) * sign);

                tokenLength = 0;
                continue;
            }

            if (this.current == ' ' || this.current == '\t')
            {
                continue;
            }

            this.token[tokenLength++] = this.current;
        }

        final short[] data = new short[index];
        for (int i = 0; i < index; i++)
        {
            data[i] = buf[i];
        }
        
        return data;
    }

    
    public char[] source;    
    public int pos, length;

    public char current;
    public char[] token;
    public int tokenEnd;

}
