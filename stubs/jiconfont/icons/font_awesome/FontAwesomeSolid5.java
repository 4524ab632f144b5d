/*
 * Stand-in for the Font Awesome 5 solid icons of jiconfont, which no package registry serves
 * (served jiconfont has Font Awesome 4 only): the one icon the code uses, drawn with the
 * fa-solid-900.ttf font of the org.webjars font-awesome package.
 */
package jiconfont.icons.font_awesome;

import java.io.InputStream;

import jiconfont.IconCode;
import jiconfont.IconFont;
import jiconfont.swing.IconFontSwing;

/**
 * Font Awesome 5 solid icons.
 */
public enum FontAwesomeSolid5 implements IconCode {

	RULER_COMBINED('\uf546');

	private static final String FONT_FAMILY = "Font Awesome 5 Free Solid";

	static {
		IconFontSwing.register(new IconFont() {

			@Override
			public String getFontFamily() {
				return FONT_FAMILY;
			}

			@Override
			public InputStream getFontInputStream() {
				return FontAwesomeSolid5.class.getResourceAsStream("/META-INF/resources/webjars/font-awesome/5.15.4/webfonts/fa-solid-900.ttf");
			}
		});
	}

	private final char unicode;

	FontAwesomeSolid5(char unicode) {
		this.unicode = unicode;
	}

	@Override
	public char getUnicode() {
		return unicode;
	}

	@Override
	public String getFontFamily() {
		return FONT_FAMILY;
	}
}
