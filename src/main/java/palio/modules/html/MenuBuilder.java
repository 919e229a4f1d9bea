/*
 * Writes inline JavaScript that builds jsDOMenu popup menus, fixed menus and jsDOMenuBar bars,
 * running caller-supplied code to fill each one. The menus list works as a stack: addMenu pushes a
 * menu name, runs that menu's code and pops the name. addMenuItem, addMenuSeparator and addSubMenu
 * always write to the name on top, so they work only from inside such code. Menu bars publish
 * their name in the global parameter PalioMenuBarName while their code runs, and addMenuBarItem
 * reads it from there.
 */
package palio.modules.html;

import java.io.PrintWriter;
import java.util.LinkedList;

import palio.Current;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;

public class MenuBuilder {

    private final Current current;
    /**
     * Stack of the JavaScript menu variable names currently being filled; the last entry is the
     * target of item calls.
     */
    private LinkedList<String> menus = new LinkedList<String>();


    public MenuBuilder(Current current) {
        this.current = current;
    }


    /**
     * Clears the stack before building. The menu is created as not always visible, and the
     * generated function is called straight away in the same script.
     */
    public final void createPopupMenu(String name, Long width, Long showValue, Long hideValue, PalioCode code) throws PalioException {
        menus.clear();
        PrintWriter out = current.getWriter();
        out.println("<script language=javascript>");
        out.println("function createPopupMenu() {");
        addMenu(name, width, code, false);
        out.println("setPopUpMenu(" + name + ");");
        out.println("activatePopUpMenuBy(" + showValue + ", " + hideValue + ");");
        out.println("}");
        out.println("createPopupMenu();");
        out.println("</script>");
    }


    /**
     * Creates an always-visible menu and positions it, but this method does not write a call to
     * createMenu.
     */
    public final void createMenu(String name, Long width, Long x, Long y, PalioCode code) throws PalioException {
        menus.clear();
        PrintWriter out = current.getWriter();
        out.println("<script language=javascript>");
        out.println("function createMenu() {");
        addMenu(name, width, code, true);
        out.println(name + ".moveTo(" + x + "," + y + ");");
        out.println(name + ".show();");
        out.println("}");
        out.println("</script>");
    }


    /**
     * Uses a static bar attached to staticId. The bar name is published for the duration of the
     * code, then reset to null.
     */
    public final void createMenuBar(String name, String staticId, Boolean keyboardSupport, PalioCode code) throws PalioException {
        PrintWriter out = current.getWriter();
        out.println("<script language=javascript>");
        out.println("function createMenuBar() {");
        out.println(name + " = new jsDOMenuBar(\"static\", \"" + staticId + "\")");
        current.setGlobalParam("PalioMenuBarName", new Object[]{name});
        PalioCompiler.execute(code.code);
        // keyboardSupport is unboxed, so a null value throws NullPointerException.
        if (keyboardSupport) {
            out.println("document.onkeydown = function (e) {");
            out.println(name + ".keyboardListener(e);");
            out.println("}");
        }
        out.println("}");
        out.println("</script>");
        current.setGlobalParam("PalioMenuBarName", null);
    }


    /**
     * Same as the static variant, but the bar is absolutely positioned and moved to x, y after its
     * items are added.
     */
    public final void createMenuBar(String name, Long x, Long y, Boolean keyboardSupport, PalioCode code) throws PalioException {
        PrintWriter out = current.getWriter();
        out.println("<script language=javascript>");
        out.println("function createMenuBar() {");
        out.println(name + " = new jsDOMenuBar(\"absolute\", true)");
        current.setGlobalParam("PalioMenuBarName", new Object[]{name});
        PalioCompiler.execute(code.code);
        out.println(name + ".moveTo(" + x + "," + y + ");");
        if (keyboardSupport) {
            out.println("document.onkeydown = function (e) {");
            out.println(name + ".keyboardListener(e);");
            out.println("}");
        }
        out.println("}");
        out.println("</script>");
        current.setGlobalParam("PalioMenuBarName", null);
    }


    public final void addMenuBarItem(String name, String label, Long width, Boolean active, Long keyCode, PalioCode code) throws PalioException {
        // An inactive item writes nothing and its code is not run.
        if (!active) return;
        menus.clear();
        PrintWriter out = current.getWriter();
        String palioMenuBarName = (String) current.getUniversalParam("PalioMenuBarName");
        addMenu(name, width, code, false);
        String keyCodeParam = "";
        // Six empty strings pad the arguments so the key code is the ninth argument. For example,
        // label "File", menu fileMenu, key 70 and bar variable bar give `bar.addMenuBarItem(new
        // menuBarItem("File", fileMenu,"","","","","","",70));`.
        if (keyCode != null) {
            keyCodeParam
                    = ",\"\",\"\",\"\",\"\",\"\",\"\"," + keyCode.toString() + "";
        }
        out.println(
                palioMenuBarName
                        + ".addMenuBarItem(new menuBarItem(\""
                        + label
                        + "\", " + name + keyCodeParam + "));");
    }


    public final void addMenuItem(String label, String url, Boolean active) {
        if (!active) return;
        // LinkedList.getLast throws NoSuchElementException when the stack is empty, which happens
        // when this is called outside any menu code.
        String currentMenu = menus.getLast();
        current.getWriter().println(currentMenu + ".addMenuItem(new menuItem(\"" + label + "\", \"\", \"" + url + "\"));");
    }


    public final void addMenuSeparator() {
        String currentMenu = menus.getLast();
        current.getWriter().println(currentMenu + ".addMenuItem(new menuItem(\"-\"));");
    }


    /**
     * The parent name is captured before addMenu pushes the submenu. The item is added first, so
     * that items.<name> exists when setSubMenu links it after the submenu's own code has run.
     */
    public final void addSubMenu(String name, String label, Long width, Boolean active, PalioCode code) throws PalioException {
        if (!active) return;
        String currentMenu = menus.getLast();
        PrintWriter out = current.getWriter();
        out.println(currentMenu + ".addMenuItem(new menuItem(\"" + label + "\", \"" + name + "\", \"\"));");
        addMenu(name, width, code, false);
        out.println(currentMenu + ".items." + name + ".setSubMenu(" + name + ");");
    }


    /**
     * Pushes before running the code and pops afterwards, so item calls made by the code land in
     * this menu and later calls go back to the parent.
     */
    private void addMenu(String name, Long width, PalioCode code, boolean alwaysVisible) throws PalioException {
        current.getWriter().println(name + "=new jsDOMenu(" + width + ", \"\", \"absolute\", " + alwaysVisible + ");");
        menus.addLast(name);
        PalioCompiler.execute(code.code);
        menus.removeLast();
    }

}
