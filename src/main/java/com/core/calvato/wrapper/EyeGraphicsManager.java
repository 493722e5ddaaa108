/*
 * A static registry of textures, shaders and other disposables, registered on creation so they can
 * be released together. Clear disposes every registered item in list order: textures first, then
 * shaders, then the rest, emptying each list as it goes. Items are never removed one at a time, so
 * an item stays registered until Clear.
 */
package com.core.calvato.wrapper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Disposable;

import java.util.ArrayList;

public class EyeGraphicsManager {	
	static ArrayList<Texture> textures = new ArrayList<Texture>();
	static ArrayList<ShaderProgram> shaders = new ArrayList<ShaderProgram>();
	static ArrayList<Disposable> disposables = new ArrayList<Disposable>();
	public static void AddTexture(Texture texture){
		Gdx.app.log("GstGdxFragment","EyeTextureManager AddTexture");
		textures.add(texture);
	}
	
	public static void AddShader(ShaderProgram shader){
		Gdx.app.log("GstGdxFragment","EyeTextureManager AddShader");
		shaders.add(shader);
	}
	
	public static void Add(Disposable item){
		Gdx.app.log("GstGdxFragment","EyeTextureManager Add");
		disposables.add(item);
	}
	
	public static void Clear(){
		// An item registered twice, or in two lists, is disposed once per entry.
		for(int i=0;i<textures.size();i++){
			Texture texture = textures.get(i);
			texture.dispose();
		}
		textures.clear();
		
		for(int i=0;i<shaders.size();i++){
			ShaderProgram shader = shaders.get(i);
			shader.dispose();
		}
		shaders.clear();
		
		for(int i=0;i<disposables.size();i++){
			Disposable item = disposables.get(i);
			item.dispose();
		}
		disposables.clear();
	}
}
