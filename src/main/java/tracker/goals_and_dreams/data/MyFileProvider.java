/*
 * Subclass of the AndroidX FileProvider that adds nothing of its own.
 */
package tracker.goals_and_dreams.data;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
