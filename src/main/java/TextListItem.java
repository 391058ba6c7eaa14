/** One text of a text list control. */
public class TextListItem extends PrefixedString {
}
