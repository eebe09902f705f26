package valritix.pikcha.ui.screen.viewer
