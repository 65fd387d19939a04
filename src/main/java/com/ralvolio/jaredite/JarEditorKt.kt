/*
 * Extension helpers for JarEditor edit blocks: they compile Java source strings into new or
 * replaced methods, give access to a declared field, and round-trip Kotlin metadata. A caller
 * reads the class's KmClass with getKmClass, changes it, then passes it to writeMetadata so the
 * kotlin.Metadata annotation in the class file matches the edited class.
 */
package com.ralvolio.jaredite

import javassist.CtClass
import javassist.CtField
import javassist.CtNewMethod
import javassist.bytecode.AnnotationsAttribute
import javassist.bytecode.ConstPool
import javassist.bytecode.annotation.Annotation
import javassist.bytecode.annotation.ArrayMemberValue
import javassist.bytecode.annotation.IntegerMemberValue
import javassist.bytecode.annotation.StringMemberValue
import kotlinx.metadata.KmClass
import kotlinx.metadata.jvm.KotlinClassMetadata

/**
 * 添加方法
 *
 * @param methodAllBody 得到的方法总体
 */
fun CtClass.addMethod(methodAllBody: () -> String) {
    // The string must be a whole method, signature included, and is compiled against this class.
    addMethod(CtNewMethod.make(methodAllBody(), this))
}

fun CtClass.editMethod(name: String, params: Array<CtClass>?, bodyBlock: () -> String) {
    val ctMethod = getDeclaredMethod(name, params)
    // Only the body is replaced; the method's name and signature stay as found.
    ctMethod.setBody(bodyBlock())
}

fun CtClass.editField(fieldName:String, block:CtField.() -> Unit) {
    val ctField = getDeclaredField(fieldName)
    ctField.apply(block)
}

fun CtClass.getKmClass() : KmClass?{
    val annotation = getAnnotation(Metadata::class.java) as? Metadata ?: return null
    return with(KotlinClassMetadata.read(annotation)){
        // Metadata of other kinds yields null, as does a class with no Metadata annotation.
        if(this is KotlinClassMetadata.Class) return kmClass
        return null
    }
}

fun CtClass.writeMetadata(kmClass: KmClass?) {

    // A null from getKmClass leaves the class file untouched.
    if (kmClass == null) {
        return
    }

    // 写入式重生
    val metadataFromKotlin = KotlinClassMetadata.writeClass(kmClass)

    // 重新获取
    val annotationsAttribute: AnnotationsAttribute? =
        this.classFile.getAttribute(
            AnnotationsAttribute.visibleTag
        ) as? AnnotationsAttribute
    if (annotationsAttribute != null) {
        val oldAnnotation = annotationsAttribute.getAnnotation(Metadata::class.java.typeName)
        // With no existing Metadata annotation, nothing is written.
        if (oldAnnotation != null) {
            val constPool: ConstPool = this.classFile.constPool
            writeMetadata(oldAnnotation, metadataFromKotlin, constPool)
            // The annotation is a parsed copy, so it is added back and replaces the stored one of
            // the same type.
            annotationsAttribute.addAnnotation(oldAnnotation)
        }
    }
}

private fun writeMetadata(
    oldAnnotation: Annotation,
    metadataFromKotlin: Metadata, constPool: ConstPool) {
    // Each member replaces the value of the same name in the old annotation.
    oldAnnotation.addMemberValue("k",
        IntegerMemberValue(constPool, metadataFromKotlin.kind)
    )
    val mv = ArrayMemberValue(constPool)
    // Each version number becomes one array element, so a three-part version gives three
    // IntegerMemberValues.
    mv.value = metadataFromKotlin.metadataVersion.map {
        IntegerMemberValue(constPool, it)
    }.toTypedArray()
    oldAnnotation.addMemberValue("mv", mv)
    oldAnnotation.addMemberValue("xi",
        IntegerMemberValue(constPool, metadataFromKotlin.extraInt)
    )
    val d1 = ArrayMemberValue(constPool)
    d1.value = metadataFromKotlin.data1.map {
        StringMemberValue(it, constPool)
    }.toTypedArray()
    oldAnnotation.addMemberValue("d1", d1)
    val d2 = ArrayMemberValue(constPool)
    d2.value = metadataFromKotlin.data2.map {
        StringMemberValue(it, constPool)
    }.toTypedArray()
    oldAnnotation.addMemberValue("d2", d2)
    oldAnnotation.addMemberValue("xs",
        StringMemberValue(metadataFromKotlin.extraString, constPool)
    )
    oldAnnotation.addMemberValue("pn",
        StringMemberValue(metadataFromKotlin.packageName, constPool)
    )
}
