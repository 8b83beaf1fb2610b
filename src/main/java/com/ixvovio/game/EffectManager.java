package com.ixvovio.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Manages all visual effects: bubble effects, particles, labels.
 */
public final class EffectManager {

	/**
	 * Sprite size comes from image 5 when an instance is built and is shared by all instances.
	 */
	private static int spriteWidth;
	private static int spriteHeight;
	private static int halfSpriteWidth;
	private static int halfSpriteHeight;
	public static Font font;

	GameScreen engine;
	LevelGame gameState;

	ListNode2[] effectLists = new ListNode2[3]; // bubble effects, one list per type
	ListNode2 particles = new ListNode2();
	ListNode2 labels = new ListNode2(); // floating text labels

	private String[] texts = new String[10];
	private int textCount;
	private int[] textWidths = new int[10];

	public EffectManager(GameScreen engine) {
		this.engine = engine;
		spriteWidth = this.engine.imageWidths[5];
		spriteHeight = this.engine.imageHeights[5];
		halfSpriteWidth = spriteWidth >> 1;
		halfSpriteHeight = spriteHeight >> 1;
		for(int i = 0; i < effectLists.length; i++) {
			effectLists[i] = new ListNode2();
		}
		reset();
	}

	public final void reset() {
		releaseEffects();
		releaseParticles();
		releaseLabels();
		textCount = 0;
		gameState = null;
	}

	/**
	 * The next node is read before freeing, so iteration does not depend on what freeing does to
	 * the node.
	 */
	private void releaseEffects() {
		for(int i = 0; i < 3; i++) {
			ListNode2 node = effectLists[i].firstChild;
			while(node != null) {
				int[] values = node.values;
				node = node.nextSibling;
				engine.freeBubbleData(values);
			}
			ListNode2.reset(effectLists[i]);
		}
	}

	private void releaseParticles() {
		ListNode2 node = particles.firstChild;
		while(node != null) {
			int[] values = node.values;
			node = node.nextSibling;
			engine.freeBallData(values);
		}
		ListNode2.reset(particles);
	}

	private void releaseLabels() {
		ListNode2 node = labels.firstChild;
		while(node != null) {
			int[] values = node.values;
			node = node.nextSibling;
			engine.freeEffectData(values);
		}
		ListNode2.reset(labels);
	}

	public final void clearAll() {
		releaseEffects();
		releaseParticles();
		releaseLabels();
	}

	// ========== BUBBLE EFFECTS ==========

	/**
	 * Adds a bubble effect at position (x, y) in fixed-point.
	 */
	public final void addEffect(int x, int y, int velocityX, int velocityY,
			int effectType, int lifetime, int delay) {
		// Positions are fixed-point with 10 fraction bits (1024 = 1 px). Nothing is added when the
		// pool is empty.
		int[] effectData = engine.allocBubbleData();
		if(effectData == null) return;

		ListNode2.insertLast(effectLists[effectType],
				engine.bubbleNodes[effectData[7]], effectData);

		effectData[0] = x;
		effectData[1] = y;
		effectData[2] = velocityX;
		effectData[3] = velocityY;

		// A lifetime of 0 means the default, 100.
		if(lifetime == 0) {
			effectData[6] = 100;
		} else {
			effectData[6] = lifetime;
		}

		effectData[5] = 0;
		// drawEffects skips an entry while slot 4 is negative.
		effectData[4] = -delay;
	}

	public final void addSimpleEffect(int x, int y, int px, int delay) {
		addEffect(x, y, 0, 0, 0, 0, delay);
	}

	// ========== PARTICLES ==========

	/**
	 * Adds a particle at position (x, y).
	 */
	public final void addParticle(int x, int y, int delay) {
		int[] particleData = engine.allocBallData();
		if(particleData == null) return;

		ListNode2.insertLast(particles, engine.ballNodes[particleData[4]], particleData);

		particleData[0] = x;
		particleData[1] = y;
		particleData[2] = -delay;
	}

	// ========== TEXT LABELS ==========

	/**
	 * Queues a text string for display.
	 */
	public final void addText(String text) {
		// At most 10 texts are queued; any more are dropped.
		if(textCount < 10) {
			texts[textCount] = text;
			textCount++;
		}
	}

	/**
	 * Flushes all queued texts as floating labels.
	 */
	public final void flushTexts(int centerX, int centerY, int color,
			int delay, int points, int lifetime) {
		// gameState must be set before flushing; reset() clears it.
		if(textCount == 0) return;

		int totalWidth = 0;
		int totalHeight = 0;
		int lineHeight = font.getHeight();

		for(int i = 0; i < textCount; i++) {
			textWidths[i] = font.stringWidth(texts[i]);
			if(textWidths[i] > totalWidth) {
				totalWidth = textWidths[i];
			}
			totalHeight += lineHeight;
		}

		// Clamp x position within viewport
		int halfWidth = (totalWidth >> 1) << 10; // fixed-point
		// The left edge is checked first, so a block wider than the view sticks to the left.
		if(centerX - halfWidth < 0) {
			centerX = halfWidth;
		} else if(centerX + halfWidth > (gameState.viewBounds[1][0] << 10)) {
			centerX = (gameState.viewBounds[1][0] << 10) - halfWidth;
		}

		// Clamp y position within viewport
		int halfHeight = (totalHeight >> 1) << 10;
		// 1<<20 / zoomScale * lifetime: labels rise 1<<20 / zoomScale per step, so this is their
		// whole rise. zoomScale 1024 and lifetime 2 give 2048, so 2 px are kept free above the
		// block.
		int rise = (1048576 / gameState.zoomScale) * lifetime; // 1<<20 / scale
		if(centerY - halfHeight - rise < 0) {
			centerY = halfHeight + rise;
		} else if(centerY + halfHeight > (gameState.viewBounds[1][1] << 10)) {
			centerY = (gameState.viewBounds[1][1] << 10) - halfHeight;
		}

		// Position labels starting from top of the text block
		int startX = centerX - (((totalWidth >> 1) << 10));
		int startY = centerY - (totalHeight >> 1) * 1024;
		for(int i = 0; i < textCount; i++) {
			int[] labelData = engine.allocEffectData();
			if(labelData != null) {
				ListNode2.insertLast(labels,
						engine.effectNodes[labelData[7]], labelData);

				// centred horizontally within the block
				labelData[0] = startX + (((totalWidth - textWidths[i]) >> 1)) * 1024;
				labelData[1] = startY;
				labelData[2] = -delay;
				labelData[3] = color;
				engine.labels[labelData[7]] = texts[i];
				labelData[5] = points;
				labelData[6] = lifetime;

				// Only placed labels move the next line down, so a label lost to an empty pool
				// leaves no gap.
				startY += lineHeight << 10;
			}
		}

		// The queue is cleared even if some labels could not be allocated.
		textCount = 0;
	}

	// ========== RENDERING ==========

	/**
	 * Draws all bubble effects of the given type.
	 */
	public final void drawEffects(int effectType, Graphics g) {
		ListNode2 node = effectLists[effectType].firstChild;
		while(node != null) {
			int[] effectData = node.values;
			node = node.nextSibling;

			if(effectData[4] >= 0) {
				int vpY = gameState.viewBounds[0][1];
				// Fixed-point to pixels, centring the sprite on its point and moving by the
				// viewport origin; sprites at screenY -5 or above are skipped.
				int screenY = (effectData[1] >> 10) - halfSpriteHeight + vpY;
				if(screenY > -5) {
					g.drawImage(engine.pathImages[effectData[5]],
							(effectData[0] >> 10) - halfSpriteWidth + gameState.viewBounds[0][0],
							screenY, 20);
				}
			}
		}
	}
}
