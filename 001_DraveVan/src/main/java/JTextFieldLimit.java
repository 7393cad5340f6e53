import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * The document of a text field that holds at most limit characters: an insert that would make the
 * text longer is refused whole.
 */
public class JTextFieldLimit extends PlainDocument
{
	private final int limit_;

	public JTextFieldLimit(int limit, USBNFCProgramming frame)
	{
		limit_ = limit;
	}

	@Override
	public void insertString(int offset, String text, AttributeSet attributeSet) throws BadLocationException
	{
		if (text != null && getLength() + text.length() <= limit_)
		{
			super.insertString(offset, text, attributeSet);
		}
	}
}
