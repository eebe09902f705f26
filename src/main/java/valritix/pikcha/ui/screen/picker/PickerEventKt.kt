package valritix.pikcha.ui.screen.picker
