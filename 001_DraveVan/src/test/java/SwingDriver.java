import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: drives a Swing frame as a user does, on the event thread, and answers its dialogs.
 */
final class SwingDriver
{
	private SwingDriver()
	{
	}

	static <T> T onEdt(Callable<T> call) throws Exception
	{
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				result.set(call.call());
			}
			catch (Exception e)
			{
				failure.set(e);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	static void doOnEdt(Runnable action) throws Exception
	{
		onEdt(() ->
		{
			action.run();
			return null;
		});
	}

	/** Clicks the button; a dialog it opens stays open for dialogMessage. */
	static void click(AbstractButton button) throws Exception
	{
		SwingUtilities.invokeLater(button::doClick);
		onEdt(() -> null);
	}

	/** The message of the open dialog, which is then closed, or null when none opens within a second. */
	static String dialogMessage() throws Exception
	{
		for (int i = 0; i < 20; i++)
		{
			String message = onEdt(() ->
			{
				for (Window window : Window.getWindows())
				{
					if (window instanceof JDialog && window.isVisible())
					{
						JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
						window.dispose();
						return String.valueOf(pane.getMessage());
					}
				}
				return null;
			});
			if (message != null)
				return message;
			Thread.sleep(50);
		}
		return null;
	}

	/** A private field of the frame, such as one of its buttons. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object frame, String name) throws Exception
	{
		java.lang.reflect.Field field = frame.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(frame);
	}

	/** Waits up to ten seconds for the condition, checked on the event thread. */
	static boolean waitFor(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			if (onEdt(condition))
				return true;
			Thread.sleep(50);
		}
		return false;
	}
}
