/*
 * Builds slash-joined path strings from a stack of segments, optionally prefixed by a fixed
 * starting path. push and pop keep a running character total, so getCurrentPath can size a char
 * buffer exactly and copy each piece once. With start "/a" and segments "b" and "cd", the total is
 * 2+1+2=5 at depth 2, so the buffer holds 7 chars and the result is "/a/b/cd". toString refreshes
 * currentPath before dumping the fields by reflection.
 */
package it.zalvador.chimaera.xml;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

class XPathStack
{
    /**
     * Sum of the starting path length and every pushed segment's length; push adds to it and pop
     * subtracts, so it always matches the current contents.
     */
    private int allPathsLength;

    private List<String> internalList = new ArrayList<>();
    /**
     * Mirrors the size of internalList; pop uses it both as the emptiness check and as the index
     * of the top segment.
     */
    private int stackDepth;

    /**
     * Filled only by toString, so the reflective dump shows the joined path.
     */
    private String currentPath;

    private String absoluteStartingPath;
    private boolean hasAbsoluteStartingPath;

    public XPathStack ()
    {
        hasAbsoluteStartingPath = false;
        absoluteStartingPath = "";
        allPathsLength = 0;
        stackDepth = 0;
    }

    public XPathStack (String absoluteStartingPath)
    {
        this.hasAbsoluteStartingPath = true;
        this.absoluteStartingPath = absoluteStartingPath;
        this.allPathsLength = absoluteStartingPath.length();
        stackDepth = 0;
    }

    public void push (String string)
    {
        stackDepth++;
        internalList.add(string);
        allPathsLength += string.length();
    }

    /**
     * Removes and returns the last pushed segment; on an empty stack it returns null and changes
     * nothing.
     */
    public String pop ()
    {
    	String removedPath;
        
    	if (stackDepth > 0)
        {
            stackDepth--;
            removedPath = internalList.remove(stackDepth);
            allPathsLength -= removedPath.length();
            return removedPath;
        }
        
    	return null;
    }

    public int getDepth ()
    {
        return stackDepth;
    }

    public String getCurrentPath ()
    {
        QuickAppendableCharBuffer buffer;
        
    	if (hasAbsoluteStartingPath)
        {
            // Each segment is preceded by one slash, so depth plus the total length, which already
            // includes the prefix, is the exact final size.
            buffer = new QuickAppendableCharBuffer(stackDepth + allPathsLength);
            buffer.append(absoluteStartingPath);

            for (int i = 0; i < stackDepth; i++)
                buffer.append("/", internalList.get(i));
        }
        else
        {
            // Without a prefix an empty stack yields the empty string, while with a prefix it
            // yields the prefix alone.
            if (stackDepth == 0)
                return "";

            // n segments need n-1 slashes: "b" and "cd" give 2+3-1=4 chars for "b/cd".
            buffer = new QuickAppendableCharBuffer(stackDepth + allPathsLength - 1);
            buffer.append(internalList.get(0));

            for (int i = 1; i < stackDepth; i++)
                buffer.append("/", internalList.get(i));
        }
        return buffer.toString();
    }

    public String toString ()
    {
        this.currentPath = getCurrentPath();
        return ReflectionToStringBuilder.toString (this, ToStringStyle.MULTI_LINE_STYLE);
    }

    /**
     * Fixed-size char array filled front to back; it never grows, so callers size it to the exact
     * final length, and toString returns the whole array, unfilled slots included.
     */
    private class QuickAppendableCharBuffer
    {
        private char[] buffer;
        private int appendingPos;

        public QuickAppendableCharBuffer (int len)
        {
            buffer = new char[len];
            appendingPos = 0;
        }

        public void append (String string)
        {
            int len = string.length();
            System.arraycopy(string.toCharArray(), 0, this.buffer, this.appendingPos, len);
            this.appendingPos += len;
        }

        /**
         * Appends each string in order, so ("/", segment) writes a separator and then the segment.
         */
        public void append (String... strings)
        {
            for (int i = 0; i < strings.length; i++)
                this.append(strings[i]);
        }

        public String toString ()
        {
            return new String(buffer);
        }
    }
}
