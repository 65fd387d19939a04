/*
 * Builds an app jar holding the compiled Greeter fixture and a lib jar holding a generated Helper
 * class, then runs a single JarEditor pass in the @BeforeAll method that edits Greeter, adds a new
 * class and packs the result. Each test then checks one outcome of that shared pass. Classes are
 * loaded through fresh URLClassLoaders with a null parent, so they resolve only from the given jar
 * or folder plus the lib jar. The KmClass values captured during editing are kept in fields for
 * the tests to read.
 */
package com.ralvolio.jaredite

import fixture.Greeter
import java.io.File
import java.lang.reflect.Modifier
import java.net.URLClassLoader
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import javassist.ClassPool
import javassist.CtClass
import javassist.CtNewMethod
import javassist.NotFoundException
import kotlinx.metadata.KmClass
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

// The default ClassPool is shared and keeps each edit, so one editor makes every edit.
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JarEditorTest {
    private lateinit var dir: File
    private lateinit var appJar: File
    private lateinit var libJar: File
    /**
     * Filled inside the edit lambdas; the test expects makerKm to stay null because the added
     * class carries no Kotlin metadata.
     */
    private var greeterKm: KmClass? = null
    private var makerKm: KmClass? = null

    @BeforeAll
    fun edit(@TempDir tempDir: File) {
        dir = tempDir
        appJar = jar(File(dir, "app.jar"), "fixture/Greeter.class" to
                Greeter::class.java.getResourceAsStream("Greeter.class")!!.readBytes())
        // A new ClassPool(true) keeps Helper out of the default pool that the editor shares, so
        // Greeter can reach it only through lib.jar.
        val helper = ClassPool(true).makeClass("lib.Helper")
        helper.addMethod(CtNewMethod.make("public static String name() { return \"lib\"; }", helper))
        libJar = jar(File(dir, "lib.jar"), "lib/Helper.class" to helper.toBytecode())
        // The lib jar is passed alongside the target so the method added below can compile its
        // call to lib.Helper.
        JarEditor(appJar.path, libJar.path)
            .editClass("fixture.Greeter") {
                writeMetadata(null) // must leave @Metadata for getKmClass below
                greeterKm = getKmClass()
                // A null parameter array picks greet by name alone, while twice is picked by its
                // single int parameter; $1 is the first argument in Javassist source, so twice(2)
                // returns 6.
                editMethod("greet", null) { "{ return \"new\"; }" }
                editMethod("twice", arrayOf(CtClass.intType)) { "{ return $1 * 3; }" }
                addMethod { "public String imported() { return lib.Helper.name(); }" }
                editField("count") { modifiers = Modifier.PUBLIC }
                val km = getKmClass()!!
                // The rename changes only the metadata, so the bytecode method keeps the name
                // twice, which the call test still invokes, while the read-back metadata lists
                // thrice.
                km.functions.first { it.name == "twice" }.name = "thrice"
                writeMetadata(km)
            }
            .addClass("added.Maker") {
                addMethod { "public static String make() { return \"made\"; }" }
                makerKm = getKmClass()
            }
            .end()
    }

    @Test
    fun `addMethod adds callable code that can use an imported jar`() {
        assertEquals("lib", call(editJar(), "fixture.Greeter", "imported"))
    }

    @Test
    fun `open refuses a jar path with no folder or no jar`() {
        // A bare relative name has no parent folder; the file is created in the working directory
        // and removed in finally even if the assertion fails.
        val bare = File("demo.jar")
        try {
            jar(bare)
            val e = assertThrows<Throwable> { JarEditor(bare.path) }
            assertEquals("The target file jar cannot be in the system root path", e.message)
        } finally {
            bare.delete()
        }
        assertThrows<NotFoundException> { JarEditor(File(dir, "missing.jar").path) }
    }

    @Test
    fun `editClass and addClass write class files under the jar folder`() {
        // The edited class files sit directly under dir, which the loader reads as a class folder.
        assertEquals("new", call(dir, "fixture.Greeter", "greet"))
        assertEquals("made", call(dir, "added.Maker", "make"))
    }

    @Test
    fun `end packs edits into the edit jar and keeps the original`() {
        assertEquals("new", call(editJar(), "fixture.Greeter", "greet"))
        assertEquals("made", call(editJar(), "added.Maker", "make"))
        // The untouched original jar still answers old.
        assertEquals("old", call(appJar, "fixture.Greeter", "greet"))
    }

    @Test
    fun `editMethod replaces bodies picked with or without params`() {
        assertEquals("new", call(editJar(), "fixture.Greeter", "greet"))
        assertEquals(6, call(editJar(), "fixture.Greeter", "twice", 2))
    }

    @Test
    fun `editField changes modifiers`() {
        URLClassLoader(arrayOf(editJar().toURI().toURL()), null).use {
            assertTrue(Modifier.isPublic(it.loadClass("fixture.Greeter").getDeclaredField("count").modifiers))
        }
    }

    @Test
    fun `getKmClass reads Kotlin classes only`() {
        assertEquals(listOf("greet", "twice"), greeterKm!!.functions.map { it.name }.sorted())
        assertEquals(listOf("count"), greeterKm!!.properties.map { it.name })
        assertNull(makerKm)
    }

    @Test
    fun `writeMetadata writes the changed KmClass`() {
        val written = ClassPool(true).apply { insertClassPath(editJar().path) }.get("fixture.Greeter")
        assertEquals(listOf("greet", "thrice"), written.getKmClass()!!.functions.map { it.name }.sorted())
    }

    /**
     * The edit jar's name is the original path with .edit.jar appended, for example
     * app.jar.edit.jar.
     */
    private fun editJar() = File(appJar.path + ".edit.jar")

    /**
     * Returns the same file so callers can assign it in one expression.
     */
    private fun jar(file: File, vararg entries: Pair<String, ByteArray>) = file.also {
        JarOutputStream(file.outputStream()).use { out ->
            entries.forEach { (path, bytes) -> out.putNextEntry(JarEntry(path)); out.write(bytes) }
        }
    }

    /** Calls [method] on a new [cls] loaded from [path] and the imported jar, apart from the test's classes. */
    private fun call(path: File, cls: String, method: String, vararg args: Any): Any? =
        URLClassLoader(arrayOf(path.toURI().toURL(), libJar.toURI().toURL()), null).use { loader ->
            val c = loader.loadClass(cls)
            // Picks the first public method with that name and needs a no-argument constructor; an
            // Int passed as 2 is boxed through varargs and unboxed by invoke.
            c.methods.first { it.name == method }.invoke(c.getDeclaredConstructor().newInstance(), *args)
        }
}
