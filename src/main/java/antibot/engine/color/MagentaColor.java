package antibot.engine.color;

import java.awt.Color;

/**
 * 자홍색: Config 의 "Color" 선택지입니다.
 */
public class MagentaColor extends Color {
	public MagentaColor() {
		super(MAGENTA.getRGB());
	}
}
