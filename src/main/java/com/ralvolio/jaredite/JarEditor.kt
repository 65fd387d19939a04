package com.ralvolio.jaredite

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import javassist.ClassPool
import javassist.CtClass

class JarEditor {
    
    /**
     * getDefault returns a shared pool, so jars inserted here stay visible to every other editor
     * in the process.
     */
    val pool: ClassPool = ClassPool.getDefault()
    
    /**
     * 当源jar包要修改 或者 添加新的类时会自动添加包名到此集合中
     * 在编辑结束后会写入到jar包的副本中
     */
    private val updatePkg = hashSetOf<String>()
    
    private var targetJarPath = ""
    
    private var targetDir = ""

    /**
     * 创建jar包的编辑者
     *
     * @param editJarPath 要编辑的jar包路径，相对或绝对路径都可以. 比如"com/demo/test.jar"
     * @param importJarPaths 要添加到pool的jar包路径
     */
    constructor(editJarPath: String, vararg importJarPaths: String) {
        targetJarPath = editJarPath
        val start = StringBuilder("start edit jar $targetJarPath").append("\n").append("import jar=[")
        // insertClassPath puts each jar first in the search order, so a class also found in an
        // imported jar shadows the target jar's copy.
        pool.insertClassPath(targetJarPath)
        importJarPaths.forEach {
            pool.insertClassPath(it)
            start.append(it).append(",")
        }
        start.append("]")
        println(start)
        // A path with no separator, e.g. "test.jar", gives an empty folder and is rejected.
        // '/' is a separator on every platform, so the platform's own is turned into it first.
        targetDir = editJarPath.replace(File.separatorChar, '/').substringBeforeLast("/", "")
        if(targetDir.isEmpty()){
            throw Throwable("The target file jar cannot be in the system root path")
        }
    }
    
    /**
     * 编辑已有的class, 相关代码块的api请参考JavaAssist官方文档
     *
     * @param className 类名 比如 com.test3.Test
     * @param block 编辑代码块
     */
    fun editClass(className: String, block: CtClass.() -> Unit): JarEditor {
        val cls = pool.getCtClass(className)
        // Only the top-level segment is kept, e.g. "com.test3.Test" records "com", so end() packs
        // the whole "com" folder; a class in the default package records its own class file.
        updatePkg.add(cls.packageName?.substringBefore(".") ?: "${cls.name}.class")
        // An earlier writeFile froze the class, so it is thawed for this edit.
        cls.defrost()
        cls.apply(block)
        cls.writeFile(targetDir)
        return this
    }
    
    /**
     * 创建新的类
     *
     * @param className 类名 比如 com.test3.Test
     * @param block 编辑代码块
     */
    fun addClass(className: String, block: CtClass.() -> Unit): JarEditor {
        val cls =pool.makeClass(className)
        updatePkg.add(cls.packageName?.substringBefore(".") ?: "${cls.name}.class")
        cls.apply(block)
        cls.writeFile(targetDir)
        return this
    }
    
    /**
     * 复制原jar包为 .edit.jar, 并用jar命令把修改过的包目录更新进去
     */
    fun end(){
        val originJar = File(targetJarPath)
        // The original jar stays untouched; "libs/a.jar" becomes "libs/a.jar.edit.jar",
        // overwritten on every run.
        val editJar = originJar.copyTo(File(targetJarPath + ".edit.jar"), true)
        val dirPath = editJar.parentFile
        val params = StringBuilder()
        updatePkg.forEach {
            params.append(it).append(" ")
        }
        if (dirPath != null) {
            println("Write class to ${editJar.name} in directory " +
                    " ${dirPath.absolutePath}, include classDir $params")
            // Runs in the jar's folder so the bare jar name and package folders resolve where
            // writeFile put the classes.
            // An argument list keeps a jar name with spaces whole.
            val process = Runtime.getRuntime().exec(arrayOf("jar", "uvf", editJar.name, *updatePkg.toTypedArray()), null, dirPath)
            process?.inputStream?.let { input ->
                BufferedReader(InputStreamReader(input, "GBK")).useLines { lines ->
                    lines.forEach {
                        println(it)
                    }
                }
            }
            // jar also fails when nothing was edited; only a failed update of edited packages throws.
            if (process.waitFor() != 0 && updatePkg.isNotEmpty()) {
                throw Throwable("jar uvf failed: " + BufferedReader(InputStreamReader(process.errorStream, "GBK")).readText())
            }
        }
    }
}
