/*
 * Immutable pair of a drawable resource id and the emoji's code text; FaceAdapter treats id 0 as a
 * blank cell with no image.
 */
package com.ralrero.practice.domain;

/**
 * 表情：图片资源id与表情代码（删除键和空格的代码为空串）
 */
public class ChatEmoji {
	private int id;
	private String character;

	public ChatEmoji(int id, String character) {
		this.id = id;
		this.character = character;
	}

	public int getId() {
		return id;
	}

	public String getCharacter() {
		return character;
	}
}
