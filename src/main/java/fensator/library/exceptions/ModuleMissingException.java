/*
 * Checked exception that stores a module id and module code in protected fields and carries no
 * message or cause.
 */
package fensator.library.exceptions;

public class ModuleMissingException extends Exception {

    protected int moduleId;
    protected String moduleCode;

    public ModuleMissingException(int moduleId, String moduleCode) {
        this.moduleId = moduleId;
        this.moduleCode = moduleCode;
    }
}
